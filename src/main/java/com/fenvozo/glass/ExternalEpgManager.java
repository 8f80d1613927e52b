/*
 * Downloads the provider's XMLTV guide, ties its channels to the playlist's streams, and serves
 * programmes from files in app storage. sync parses the feed, matches each playlist channel to a
 * guide key by epg id or cleaned name, marks sports keys and writes the four TSV files.
 * getStreamMap and getGuide load the map and guide files into static caches that are rebuilt when
 * a file's time or length changes. getExternalEpg and getNowPlayingTitle look up through both
 * caches. maybeAutoSync runs sync on its own thread when the guide file is missing or stale.
 */
package com.fenvozo.glass;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * The guide from the playlist provider's XMLTV feed, kept in the app's files:
 * external_epg.tsv (key, start, stop, title, description; seconds) with external_epg_map.tsv
 * (stream id, key) for every channel, and the sports part of it, external_epg_sports.tsv (same
 * columns) with external_epg_sports_map.tsv (key, stream id), for the sports channel finder.
 */
public final class ExternalEpgManager {
  static final String TAG = "ExternalEpg";
  /** A guide older than this is fetched again. */
  static final long SYNC_EVERY_MS = 6 * 3600 * 1000L;
  /**
   * Set before the sync thread starts and cleared in its finally block; volatile so other threads
   * see the change.
   */
  static volatile boolean syncing;
  /**
   * Parsed guide and the stamp of the file it came from, read and written only inside the
   * synchronized getGuide; streamMap and its stamp follow the same scheme in getStreamMap.
   */
  static Map<String, List<Entry>> guide;
  static long guideStamp;
  static Map<String, String> streamMap;
  static long streamMapStamp;

  /**
   * Strips one leading prefix: a short tag between bars such as "|UK|", or two to four letters
   * followed by a colon, bar, box-drawing bar or hyphen, as in "UK: " or "DE- ".
   */
  static final Pattern PREFIX = Pattern.compile("^\\s*(\\|[^|]{1,12}\\||[A-Za-z]{2,4}\\s*[:|\u2502-])\\s*");
  /**
   * Removes any bracketed or parenthesised part and whole-word quality marks, case-insensitively.
   */
  static final Pattern TAGS = Pattern.compile("(?i)[\\[(][^\\])]*[\\])]|\\b(fhd|uhd|hd|sd|4k|8k|hevc|h265|1080p?|720p?|backup|raw)\\b");
  static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");

  private ExternalEpgManager() {
  }

  /** One programme, read by the guide through its getters. */
  public static class Entry {
    public String title, description;
    public long start, stop;

    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public Long getStart_timestamp() { return start; }
    public Long getStop_timestamp() { return stop; }
  }

  /** Lower case without accents: "Réal Madrid" gives "real madrid". */
  public static String normalizeText(String s) {
    if (s == null) return "";
    // NFD splits accented letters into a base letter plus combining marks, which the \p{M} pass
    // deletes before lower-casing with the root locale.
    return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
  }

  /** A channel name without its country prefix and quality tags: "UK: Sky Sports 1 HD" gives "sky sports 1". */
  public static String cleanChannelName(String name) {
    if (name == null) return "";
    String s = PREFIX.matcher(name).replaceFirst("");
    s = TAGS.matcher(s).replaceAll(" ");
    // Order matters: prefix first, while the name still starts with it, then tags, then accents
    // and punctuation. E.g. "DE: Sport1 (Backup) FHD" becomes "Sport1" followed by spaces after
    // the first two steps, and trims to "sport1".
    return NON_WORD.matcher(normalizeText(s)).replaceAll(" ").trim();
  }

  /** Stream id to guide channel key, from the last sync. */
  public static synchronized Map<String, String> getStreamMap(Context context) {
    File f = new File(context.getFilesDir(), "external_epg_map.tsv");
    // The stamp mixes modification time and length, so a file rewritten with a new time or size is
    // reloaded; a missing file stamps 0 and yields an empty map.
    long stamp = f.exists() ? f.lastModified() ^ f.length() : 0L;
    if (streamMap != null && streamMapStamp == stamp) return streamMap;
    Map<String, String> out = new HashMap<>();
    for (String[] p : readTsv(f, 2)) out.put(p[0], p[1]);
    streamMap = out;
    streamMapStamp = stamp;
    return out;
  }

  /** The stream's programmes from the provider's guide, by start; empty when none. */
  public static List<Entry> getExternalEpg(Context context, String streamId) {
    String key = getStreamMap(context).get(streamId);
    if (key == null) return new ArrayList<>();
    List<Entry> list = getGuide(context).get(key);
    // The cached list itself is returned, so callers share it with later lookups.
    return list == null ? new ArrayList<Entry>() : list;
  }

  /** Title of the programme airing now on the stream, or null. */
  public static String getNowPlayingTitle(Context context, String streamId) {
    long now = System.currentTimeMillis() / 1000;
    for (Entry e : getExternalEpg(context, streamId)) {
      // Start is inclusive and stop exclusive, so at a boundary the next programme wins; the first
      // match in start order is returned.
      if (e.start <= now && e.stop > now) return e.title;
    }
    return null;
  }

  /** Fetches the guide in the background when there is none yet or it is older than 6 h. */
  public static void maybeAutoSync(Context context) {
    final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    File f = new File(app.getFilesDir(), "external_epg.tsv");
    // A guide written less than SYNC_EVERY_MS ago, or a sync already running, skips the fetch; a
    // missing file triggers one unless a sync is running.
    if (syncing || (f.exists() && System.currentTimeMillis() - f.lastModified() < SYNC_EVERY_MS)) return;
    syncing = true;
    new Thread(new SyncRunnable(app), "epg-sync").start();
  }

  static class SyncRunnable implements Runnable {
    final Context context;
    SyncRunnable(Context c) { context = c; }
    @Override public void run() {
      // The flag is cleared even when sync throws; otherwise no later auto sync could start.
      try { sync(context); } finally { syncing = false; }
    }
  }

  static synchronized Map<String, List<Entry>> getGuide(Context context) {
    File f = new File(context.getFilesDir(), "external_epg.tsv");
    long stamp = f.exists() ? f.lastModified() ^ f.length() : 0L;
    if (guide != null && guideStamp == stamp) return guide;
    Map<String, List<Entry>> out = new HashMap<>();
    // Rows need at least key, start, stop and title; a row whose times do not parse is skipped.
    for (String[] p : readTsv(f, 4)) {
      Entry e = new Entry();
      try {
        e.start = Long.parseLong(p[1]);
        e.stop = Long.parseLong(p[2]);
      } catch (NumberFormatException ignored) {
        continue;
      }
      e.title = p[3];
      e.description = p.length > 4 ? p[4] : "";
      List<Entry> l = out.get(p[0]);
      if (l == null) out.put(p[0], l = new ArrayList<>());
      l.add(e);
    }
    guide = out;
    guideStamp = stamp;
    return out;
  }

  static List<String[]> readTsv(File f, int minParts) {
    List<String[]> out = new ArrayList<>();
    if (!f.exists()) return out;
    try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
      String line;
      while ((line = r.readLine()) != null) {
        // The -1 limit keeps trailing empty columns, so an empty description still counts as a
        // part.
        String[] p = line.split("\t", -1);
        if (p.length >= minParts && !p[0].isEmpty()) out.add(p);
      }
    } catch (Exception e) {
      Log.e(TAG, "read " + f.getName(), e);
    }
    return out;
  }

  /**
   * Downloads the provider's XMLTV guide for the host's account and writes the four files.
   * Playlist channels are tied to guide channels by their epg_channel_id, else by cleaned name.
   */
  public static boolean sync(Context context) {
    SharedPreferences pref = context.getSharedPreferences("PREF", Context.MODE_PRIVATE);
    String server = pref.getString("server_url", "").trim();
    if (server.isEmpty()) return false;
    if (!server.endsWith("/")) server += "/";
    Map<String, String> names = new HashMap<>();   // key -> display name
    Map<String, List<String[]>> progs = new LinkedHashMap<>(); // key -> {start, stop, title, desc}
    Set<String> sportsKeys = new HashSet<>();
    try {
      // Account values come from the same preferences as the server and are URL-encoded into the
      // query.
      HttpURLConnection conn = (HttpURLConnection) new URL(server + "xmltv.php?username="
          + URLEncoder.encode(pref.getString("user_name", ""), "UTF-8") + "&password="
          + URLEncoder.encode(pref.getString("password", ""), "UTF-8")).openConnection();
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(60000);
      try (InputStream in = conn.getInputStream()) {
        parse(in, names, progs, sportsKeys);
      }
    } catch (Exception e) {
      Log.e(TAG, "xmltv", e);
      // On any network or parse failure the existing files stay as they are.
      return false;
    }
    Map<String, String> byName = new HashMap<>();
    for (Map.Entry<String, String> n : names.entrySet()) byName.put(cleanChannelName(n.getValue()), n.getKey());
    Map<String, List<String>> streamsByKey = new HashMap<>();
    StringBuilder map = new StringBuilder();
    for (Object[] row : RealmBg.readChannels("getStream_id", "getName", "getEpg_channel_id", "getCategory_name")) {
      String sid = (String) row[0], name = (String) row[1], epgId = (String) row[2], cat = (String) row[3];
      if (sid == null || sid.isEmpty()) continue;
      // The playlist's epg id wins only when the guide has a channel with that id; otherwise the
      // cleaned playlist name is looked up. E.g. name "UK: Sky Sports 1 HD" gives "sky sports 1",
      // which finds a guide channel displayed as "Sky Sports 1".
      String key = epgId != null && names.containsKey(epgId) ? epgId : byName.get(cleanChannelName(name));
      if (key == null) continue;
      map.append(sid).append('\t').append(key).append('\n');
      List<String> l = streamsByKey.get(key);
      if (l == null) streamsByKey.put(key, l = new ArrayList<>());
      l.add(sid);
      // A channel or category name containing "sport" also marks the key, in addition to the marks
      // set in parse.
      if (normalizeText(name + " " + cat).contains("sport")) sportsKeys.add(key);
    }
    StringBuilder all = new StringBuilder(), sports = new StringBuilder(), sportsMap = new StringBuilder();
    for (Map.Entry<String, List<String[]>> k : progs.entrySet()) {
      // A key goes to the sports files only when some playlist stream maps to it.
      boolean sport = sportsKeys.contains(k.getKey()) && streamsByKey.containsKey(k.getKey());
      for (String[] p : k.getValue()) {
        String line = k.getKey() + "\t" + p[0] + "\t" + p[1] + "\t" + p[2] + "\t" + p[3] + "\n";
        all.append(line);
        if (sport) sports.append(line);
      }
      if (sport) for (String sid : streamsByKey.get(k.getKey())) sportsMap.append(k.getKey()).append('\t').append(sid).append('\n');
    }
    File dir = context.getFilesDir();
    // The single & writes all four files even after one fails. The main guide file goes last, so
    // the modification time that maybeAutoSync checks changes only after the other three writes.
    boolean ok = write(new File(dir, "external_epg_sports.tsv"), sports)
        & write(new File(dir, "external_epg_sports_map.tsv"), sportsMap)
        & write(new File(dir, "external_epg_map.tsv"), map)
        & write(new File(dir, "external_epg.tsv"), all);
    Log.d(TAG, "synced " + progs.size() + " guide channels, " + streamsByKey.size() + " mapped");
    return ok;
  }

  static void parse(InputStream in, Map<String, String> names, Map<String, List<String[]>> progs,
           Set<String> sportsKeys) throws Exception {
    XmlPullParser xp = Xml.newPullParser();
    xp.setInput(in, "UTF-8");
    // channel holds the id of the current channel or programme, prog the open programme's fields
    // or null, and tag the element whose text is being read.
    String channel = null;
    String[] prog = null;
    String tag = null;
    for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
      if (ev == XmlPullParser.START_TAG) {
        tag = xp.getName();
        if ("channel".equals(tag)) {
          channel = xp.getAttributeValue(null, "id");
        } else if ("programme".equals(tag)) {
          channel = xp.getAttributeValue(null, "channel");
          long start = time(xp.getAttributeValue(null, "start"));
          long stop = time(xp.getAttributeValue(null, "stop"));
          // Unreadable times parse to 0, so a programme without a valid span leaves prog null and
          // its text is ignored.
          prog = stop > start && channel != null ? new String[]{"" + start, "" + stop, "", ""} : null;
        }
      } else if (ev == XmlPullParser.TEXT && tag != null && channel != null) {
        String text = clean(xp.getText());
        if (text.isEmpty()) continue;
        // Only the first display-name of a channel is kept.
        if (prog == null && "display-name".equals(tag) && !names.containsKey(channel)) {
          names.put(channel, text);
          if (normalizeText(text).contains("sport")) sportsKeys.add(channel);
        } else if (prog != null && "title".equals(tag) && prog[2].isEmpty()) {
          prog[2] = text;
        } else if (prog != null && "desc".equals(tag) && prog[3].isEmpty()) {
          prog[3] = text;
        } else if (prog != null && "category".equals(tag) && normalizeText(text).contains("sport")) {
          sportsKeys.add(channel);
        }
      } else if (ev == XmlPullParser.END_TAG) {
        if ("programme".equals(xp.getName()) && prog != null) {
          if (!prog[2].isEmpty()) {
            List<String[]> l = progs.get(channel);
            if (l == null) progs.put(channel, l = new ArrayList<>());
            l.add(prog);
          }
          prog = null;
        }
        // Clearing tag on every end tag keeps text that follows a closing element from being
        // credited to that element.
        tag = null;
      }
    }
    for (List<String[]> l : progs.values()) {
      Collections.sort(l, new StartOrder());
    }
  }

  static class StartOrder implements java.util.Comparator<String[]> {
    @Override public int compare(String[] a, String[] b) {
      return Long.compare(Long.parseLong(a[0]), Long.parseLong(b[0]));
    }
  }

  /** An XMLTV time ("20240101193000 +0100") in epoch seconds; 0 when unreadable. */
  static long time(String s) {
    // Fewer than 14 characters cannot hold yyyyMMddHHmmss, so 0 is returned, which parse treats as
    // invalid.
    if (s == null || s.trim().length() < 14) return 0L;
    try {
      String t = s.trim();
      // A longer value is read with its offset: "20240101193000 +0100" gives 18:30 UTC. Without an
      // offset, the UTC zone set below applies.
      SimpleDateFormat f = new SimpleDateFormat(t.length() > 14 ? "yyyyMMddHHmmss Z" : "yyyyMMddHHmmss", Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      return f.parse(t).getTime() / 1000L;
    } catch (Exception e) {
      return 0L;
    }
  }

  /** Tabs and line breaks would break the TSV columns. */
  static String clean(String s) {
    return s == null ? "" : s.replaceAll("[\\t\\r\\n]+", " ").trim();
  }

  static boolean write(File f, CharSequence text) {
    // The text is written to a .tmp sibling first and then renamed over the target; the result is
    // that of the rename.
    File tmp = new File(f.getPath() + ".tmp");
    try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
      w.write(text.toString());
    } catch (Exception e) {
      Log.e(TAG, "write " + f.getName(), e);
      return false;
    }
    return tmp.renameTo(f);
  }
}
