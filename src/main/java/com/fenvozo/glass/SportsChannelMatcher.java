/*
 * Finds playlist channels that carry a clicked sports event and lets the user pick one to play. A
 * click shows a loading dialog and starts a worker thread. The worker builds match keys from the
 * event's teams or title. It then collects channels from two sources: sports EPG programmes whose
 * text holds those keys, mapped to stream ids through a second TSV, and playlist channel names
 * that hold the keys and a fitting date. It adds channels named after the event's broadcasters and
 * posts the list to the main thread, where a picker with live search is shown. Picking a row
 * locates the channel's category and position through host classes loaded by reflection on another
 * worker, then opens the host's live screen. Shared static state includes the channel snapshot
 * with its TTL, the file-stamped EPG index and sports map caches, and the pending and debounce
 * flags that gate repeated clicks.
 */
package com.fenvozo.glass;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps a clicked sports event to playlist channels and lets the user pick
 * one to play. Channels are found through the sports EPG guide (programmes
 * naming the event) and through channel names that name both teams.
 */
public class SportsChannelMatcher {

  static final String TAG = "SportsChannelMatcher";
  /**
   * Caps only the findMatches list; addNetworkMatches can append up to 40 broadcaster rows
   * afterwards, so the picker can show up to 100 rows.
   */
  static final int MAX_RESULTS = 60;
  /** Maximum rows shown for suggestions and search results. */
  static final int MAX_SEARCH_ROWS = 120;

  /** Letters and digits of s only. */
  static String alnumOf(String s) {
    // Uses the Unicode-aware Character.isLetterOrDigit, so accented letters survive; "real madrid
    // c.f." becomes "realmadridcf". A null s throws.
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (Character.isLetterOrDigit(c)) b.append(c);
    }
    return b.toString();
  }

  /**
   * One local-playlist channel, pre-normalized once per snapshot so the
   * per-event scan never re-normalizes names.
   */
  public static class ChannelInfo {
    /**
     * Set once in getChannelSnapshot; name and streamId are never null there, and streamId is
     * never empty or "-1".
     */
    public String name;
    public String streamId;
    public String categoryName;
    public String categoryId;
    /** normalizeText(name). */
    public String lower;
    /** alnumOf(lower). */
    public String alnum;
    /** lower + normalized categoryName: the text scanned by the local search. */
    public String search;
    /**
     * Lazy caches: they stay null until clean() or norm() first runs and are then reused for the
     * life of the snapshot.
     */
    String clean;
    String norm;

    public String clean() {
      if (clean == null) clean = ExternalEpgManager.cleanChannelName(name);
      return clean;
    }

    /** lower with separators as spaces, word-boundary wrapped (" tokyo "). */
    public String norm() {
      if (norm == null) {
        // Requires lower to be set, as getChannelSnapshot does. For lower "bein-1 (ar)" this gives
        // " bein 1 ar ", so EventKeys.matches can look for " jets " without hitting "jetsons".
        norm = " " + NON_WORD.matcher(lower).replaceAll(" ").trim() + " ";
      }
      return norm;
    }
  }

  /**
   * Measured from lastPlayAt, which is set both when a launch starts and when PlayLaunch finishes,
   * so the next launch must wait 3 s after the previous one ends.
   */
  static final long PLAY_DEBOUNCE_MS = 3000L;
  /**
   * Twelve three-letter month prefixes, one after another: the index of a prefix divided by 3,
   * plus 1, is its month number, e.g. "sep" is at 24, and 24/3+1 = 9.
   */
  static final String MONTHS = "janfebmaraprmayjunjulaugsepoctnovdec";
  static final long SNAPSHOT_TTL_MS = 30 * 60 * 1000L;
  /**
   * The separator must have whitespace on both sides. "Hurricanes at Jets" therefore splits, but
   * "Atlanta" or "Saint-Etienne" do not. Matching ignores case, so "AT" and "Vs." also split.
   */
  static final Pattern TEAM_SPLIT = Pattern.compile(
      "(?i)\\s+(?:vs\\.?|v\\.?|versus|x|@|at|-|\u2013|\u2014)\\s+");
  /**
   * Runs of characters that are neither Unicode letters nor numbers; used to turn text into
   * single-space-separated words.
   */
  static final Pattern NON_WORD = Pattern.compile("[^\\p{L}\\p{N}]+");
  /** Generic club-name words that must never anchor a title match alone. */
  static final Set<String> STOP_WORDS = new HashSet<>();
  static {
    // Used only when teamKeys picks a team's distinctive word. A full team name is still a key
    // even if every word in it is listed here.
    String[] words = {"united", "city", "club", "real", "sporting", "athletic",
        "atletico", "athletico", "team", "the", "and", "del", "los", "las",
        "fc", "cf", "sc", "afc", "ac", "as", "cd", "ud", "rc", "sv", "fk",
        "bk", "if", "state", "university", "college", "new", "san", "saint",
        "north", "south", "east", "west", "women", "men", "u21", "u23", "u19",
        "reserves", "national", "county", "town", "rovers", "wanderers",
        "olympique", "racing", "deportivo", "club", "sport", "sports",
        "de", "la", "le", "les", "di", "da", "do", "al"};
    for (String w : words) STOP_WORDS.add(w);
  }
  /**
   * Written on the main thread in playChannel and PlayLaunch; volatile so every thread reads the
   * latest value.
   */
  static volatile long lastPlayAt = 0L;
  /** Set while a channel launch is in progress. */
  static volatile boolean playPending = false;
  /**
   * With matchPending, blocks a second click for 15 s after the first. After that a new click
   * proceeds even if the earlier worker has not posted its result.
   */
  static volatile long matchStartedAt = 0L;
  /** Event of the last click; copied to lastEvent when a channel is picked. */
  public static SportsEvent pendingEvent;
  /**
   * Cleared by ShowResult on the main thread once the worker's result arrives, whether or not the
   * picker is then shown.
   */
  public static volatile boolean matchPending = false;
  /** Event for which a channel was last picked. */
  public static SportsEvent lastEvent;
  /** Whether the resume hook has been registered. */
  static boolean hookDone;
  /** EPG channel key -> stream ids, cached per file stamp. */
  static Map<String, List<String>> sportsMap;
  /** Cached playlist channel list. */
  static volatile List<ChannelInfo> channelSnapshot;
  /**
   * Written just after channelSnapshot; both are compared against SNAPSHOT_TTL_MS on the fast path
   * and again under SNAPSHOT_LOCK.
   */
  static volatile long snapshotAt;
  static final Object SNAPSHOT_LOCK = new Object();
  static long sportsMapStamp;
  /**
   * Read and written only inside getEpgIndex; it keeps the programmes parsed at load time until
   * the file's stamp changes.
   */
  static List<EpgEntry> epgIndex;
  static long epgIndexStamp;

  /** Builds the channel snapshot on a background thread unless a fresh one exists. */
  public static void prewarm() {
    // Checked without the lock, so two quick calls can start two threads. getChannelSnapshot
    // serializes them, and the second thread returns the first one's snapshot.
    if (channelSnapshot != null
        && System.currentTimeMillis() - snapshotAt < SNAPSHOT_TTL_MS) return;
    Thread t = new Thread(new PrewarmRunnable(), "sports-prewarm");
    // Low priority so the playlist read competes less with UI work.
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  /** Convenience overload for a bare event title. */
  public static void onSportsEventClicked(Activity activity, String eventTitle) {
    SportsEvent e = new SportsEvent();
    // A null title becomes "". eventKeys then yields no key, findMatches returns nothing, and the
    // picker falls back to sports suggestions.
    e.strEvent = (eventTitle == null ? "" : eventTitle).trim();
    onSportsEventClicked(activity, e);
  }

  public static void onSportsEventClicked(Activity activity, SportsEvent e) {
    // Ignores clicks when there is no usable activity or event; no flag is touched in that case.
    if (activity == null || activity.isFinishing() || e == null) return;
    long now = System.currentTimeMillis();
    // Drops a repeat click while a match started less than 15 s ago is still pending.
    if (matchPending && now - matchStartedAt < 15_000) return;
    matchPending = true;
    // Remembered so ChannelClickListener can copy it to lastEvent when a row is picked.
    pendingEvent = e;
    ensureHook(activity);
    matchStartedAt = now;
    Log.d(TAG, "Sports event clicked: " + e.strEvent);
    // May be null if the dialog could not be shown; ShowResult checks for that before dismissing.
    Dialog dialog = showLoading(activity, "Finding channels for\n" + e.strEvent);
    // null channels: the worker resolves the snapshot off the UI thread.
    new Thread(new MatchWorker(activity, e, null, dialog),
        "sports-match").start();
  }

  /** Same as onSportsEventClicked(activity, eventTitle). */
  public static void showChannelPicker(Activity activity, String eventTitle) {
    // Kept as a second entry point; it behaves exactly like the String overload of
    // onSportsEventClicked.
    onSportsEventClicked(activity, eventTitle);
  }

  /**
   * Returns the cached playlist channel list, rebuilding it from RealmBg when
   * it is missing or older than SNAPSHOT_TTL_MS (never on the main thread).
   */
  public static List<ChannelInfo> getChannelSnapshot() {
    // Reads the volatile field once, so the check and the return use the same list.
    List<ChannelInfo> snap = channelSnapshot;
    if (snap != null && System.currentTimeMillis() - snapshotAt < SNAPSHOT_TTL_MS) {
      return snap;
    }
    // Never read the playlist on the main thread.
    if (RealmBg.onMainThread()) return snap == null ? new ArrayList<>() : snap;
    // Serialize so concurrent callers build the snapshot only once.
    synchronized (SNAPSHOT_LOCK) {
      // Re-checked under the lock: a caller that waited here returns the snapshot another thread
      // just built instead of reading the playlist again.
      snap = channelSnapshot;
      if (snap != null && System.currentTimeMillis() - snapshotAt < SNAPSHOT_TTL_MS) {
        return snap;
      }
      List<ChannelInfo> out = new ArrayList<>();
      // Each row holds the four getter results in the order named: stream id, name, category name,
      // category id. The casts below expect each to be a String.
      List<Object[]> rows = RealmBg.readChannels(
          "getStream_id", "getName", "getCategory_name", "getCategory_id");
      for (Object[] row : rows) {
        String streamId = (String) row[0];
        String name = (String) row[1];
        // Rows without a name or a real stream id are skipped, so every ChannelInfo can be keyed
        // and played by its stream id.
        if (name == null || streamId == null || streamId.isEmpty() || "-1".equals(streamId)) continue;
        ChannelInfo ci = new ChannelInfo();
        ci.name = name;
        ci.streamId = streamId;
        ci.categoryName = (String) row[2];
        ci.categoryId = (String) row[3];
        // Normalized once here so the per-event scans and the search box reuse these strings.
        ci.lower = ExternalEpgManager.normalizeText(name);
        ci.alnum = alnumOf(ci.lower);
        // Name and category are joined with a space, so a search filter can match across both,
        // e.g. the end of the name plus the start of the category.
        ci.search = ci.categoryName == null ? ci.lower
            : ci.lower + " " + ExternalEpgManager.normalizeText(ci.categoryName);
        out.add(ci);
      }
      // An empty read is returned but not cached, so the next call tries the playlist again
      // instead of serving an empty list for 30 minutes.
      if (!out.isEmpty()) {
        channelSnapshot = out;
        snapshotAt = System.currentTimeMillis();
      }
      return out;
    }
  }

  /**
   * Sports EPG programmes that have not ended yet, read from
   * external_epg_sports.tsv (key, start, stop, title, optional description)
   * and cached until the file changes.
   */
  static synchronized List<EpgEntry> getEpgIndex(Context context) {
    File f = new File(context.getFilesDir(), "external_epg_sports.tsv");
    if (!f.exists()) return new ArrayList<>();
    // Changes when either the modification time or the size changes, which triggers a reload on
    // the next call.
    long stamp = f.lastModified() ^ f.length();
    if (epgIndex != null && epgIndexStamp == stamp) return epgIndex;
    List<EpgEntry> out = new ArrayList<>();
    // The start and stop fields are compared in epoch seconds.
    long nowSec = System.currentTimeMillis() / 1000;
    try {
      BufferedReader r = new BufferedReader(new InputStreamReader(
          new FileInputStream(f), StandardCharsets.UTF_8), 65536);
      String line;
      while ((line = r.readLine()) != null) {
        // The -1 limit keeps trailing empty fields, so a line with an empty description still has
        // its tabs counted.
        String[] parts = line.split("\t", -1);
        // Lines with fewer than key, start, stop and title are skipped.
        if (parts.length < 4) continue;
        EpgEntry en = new EpgEntry();
        en.key = parts[0];
        try {
          en.start = Long.parseLong(parts[1]);
          en.stop = Long.parseLong(parts[2]);
        } catch (NumberFormatException ignore) {
          // A line with a non-numeric start or stop is skipped; the rest of the file is still
          // read.
          continue;
        }
        // Programmes that had ended when the file was loaded are dropped. Later expiries stay in
        // the cache, and findMatches filters them by its time window.
        if (en.stop <= nowSec) continue;
        en.title = parts[3];
        // With title "arsenal v chelsea" and description "live", the hay becomes " arsenal v
        // chelsea live ", wrapped in spaces like ChannelInfo.norm().
        String desc = parts.length > 4 ? parts[4] : "";
        // norm-style wrapping: word-bounded matching in matches().
        en.hay = " " + NON_WORD.matcher(
            ExternalEpgManager.normalizeText(en.title + " " + desc)).replaceAll(" ").trim() + " ";
        out.add(en);
      }
      r.close();
    } catch (Exception e) {
      Log.e(TAG, "Error reading sports EPG index", e);
    }
    // Also runs after a read error, so entries read before the failure are cached under this stamp
    // until the file changes.
    epgIndex = out;
    epgIndexStamp = stamp;
    return out;
  }

  /** normalizeText + non-word runs to single spaces, trimmed. */
  static String normWords(String s) {
    // "st. louis blues" becomes "st louis blues". Punctuation inside a name is thus treated like a
    // space.
    return NON_WORD.matcher(ExternalEpgManager.normalizeText(s)).replaceAll(" ").trim();
  }

  /**
   * Structural match keys for one team: the full normalized name plus the
   * last distinctive word. Generic club words (STOP_WORDS) are never a
   * match on their own.
   */
  static List<String> teamKeys(String team) {
    // The order of the list matters: when there is a distinctive word it is last, and eventKeys
    // compares the last keys of both teams.
    List<String> out = new ArrayList<>();
    String n = normWords(team);
    if (n.isEmpty()) return out;
    String[] ws = n.split(" ");
    String distinct = null;
    // Scans from the end. "Manchester United" skips "united" as a stop word and keeps
    // "manchester", giving the keys ["manchester united", "manchester"].
    for (int i = ws.length - 1; i >= 0 && distinct == null; i--) {
      if (ws[i].length() >= 4 && !STOP_WORDS.contains(ws[i])) distinct = ws[i];
    }
    if (distinct == null) {
      // No distinctive word of 4+ letters: accept a 3-letter one; stop words
      // are still never anchors.
      for (int i = ws.length - 1; i >= 0 && distinct == null; i--) {
        // "PSG" has no word of four or more letters, so "psg" is taken here. Because the full name
        // is also "psg", the keys are just ["psg"].
        if (ws[i].length() >= 3 && !STOP_WORDS.contains(ws[i])) distinct = ws[i];
      }
    }
    // Full names under 3 characters are never keys. "FC" therefore gives an empty list, since "fc"
    // is also a stop word.
    if (n.length() >= 3) out.add(n);
    if (distinct != null && !out.contains(distinct)) out.add(distinct);
    return out;
  }

  /** Both teams' keys, or a title key when the event has no two teams. */
  static class EventKeys {
    /**
     * Key lists from teamKeys; either may be empty, which turns off two-team matching.
     */
    List<String> home, away;
    String title;
    /**
     * When true, both teams must be found; otherwise only title is used.
     */
    boolean twoTeams;

    /**
     * False when neither team side nor a title of six or more characters gave keys; findMatches
     * then returns an empty list.
     */
    boolean valid() { return twoTeams || title != null; }

    /**
     * hay must be space-wrapped, like norm() or EpgEntry.hay. With home ["arsenal"] and away
     * ["chelsea"], " arsenal v chelsea live " matches because each side has a word-bounded key.
     */
    boolean matches(String hay) {
      if (twoTeams) return anyWord(hay, home) && anyWord(hay, away);
      return title != null && hay.contains(" " + title + " ");
    }

    /** Cheap substring gate (same keys without spaces, no word-bounded anchoring). */
    boolean maybeIn(String alnum) {
      // Runs before norm() so the lazily built norm string is created only for channels whose
      // letters and digits already contain a key's.
      if (twoTeams) return anySub(alnum, home) && anySub(alnum, away);
      // In title mode, the whole title with its spaces removed must appear in the channel's
      // letters and digits.
      return title != null && alnum.contains(alnumOf(title));
    }

    /**
     * A key matches only between spaces, so key "jets" does not match " jetsons ".
     */
    static boolean anyWord(String hay, List<String> keys) {
      for (String k : keys) if (hay.contains(" " + k + " ")) return true;
      return false;
    }

    /**
     * norm and alnum both come from lower, so a key found between spaces in norm is, with its
     * spaces removed, also in alnum. This cheap test can therefore drop channels before the exact
     * one.
     */
    static boolean anySub(String alnum, List<String> keys) {
      for (String k : keys) if (alnum.contains(alnumOf(k))) return true;
      return false;
    }
  }

  static EventKeys eventKeys(SportsEvent e) {
    // Always returns two elements; the second is "" when no team split was found.
    String[] teams = splitTeams(e);
    EventKeys k = new EventKeys();
    k.home = teamKeys(teams[0]);
    k.away = teamKeys(teams[1]);
    // Same distinctive word on both sides = can't tell which team is which:
    // full names only.
    if (!k.home.isEmpty() && !k.away.isEmpty()
        && k.home.get(k.home.size() - 1).equals(k.away.get(k.away.size() - 1))) {
      // "Manchester United" against "Manchester City" gives "manchester" as both distinctive
      // words. Each side is therefore cut down to its full name alone, so a "manchester" channel
      // does not match both sides.
      k.home = new ArrayList<>(java.util.Collections.singletonList(normWords(teams[0])));
      k.away = new ArrayList<>(java.util.Collections.singletonList(normWords(teams[1])));
    }
    // Both sides need at least one key; otherwise the event is matched by its title.
    k.twoTeams = !k.home.isEmpty() && !k.away.isEmpty();
    if (!k.twoTeams) {
      // Prefers the event text, and uses the first team string when the event text is empty.
      String t = normWords(e.strEvent != null && !e.strEvent.isEmpty() ? e.strEvent : teams[0]);
      // Titles shorter than six characters after normalizing, such as "f1", give no title key, so
      // the event stays unmatched.
      if (t.length() >= 6) k.title = t;
    }
    return k;
  }

  /** One EPG programme reduced to normalized title+desc for matching. */
  static class EpgEntry {
    /**
     * key is the EPG channel key looked up in getSportsMap; start and stop are epoch seconds; hay
     * is the space-wrapped title plus description.
     */
    String key, title, hay;
    long start, stop;
  }

  static String[] splitTeams(SportsEvent e) {
    String home = e.strHomeTeam != null ? e.strHomeTeam.trim() : "";
    String away = e.strAwayTeam != null ? e.strAwayTeam.trim() : "";
    // Explicit team fields win over parsing the event text.
    if (!home.isEmpty() && !away.isEmpty()) return new String[]{home, away};
    // Parse from strEvent, without parenthesized parts and a trailing time,
    // using the part after the last colon when that part holds a team
    // separator ("NHL: Hurricanes at Jets").
    String ev = (e.strEvent != null ? e.strEvent.trim() : "")
        .replaceAll("\\(.*?\\)", " ")
        .replaceAll("(?i)\\s@?\\s*\\d{1,2}[:.]\\d{2}\\s*(am|pm)?\\s*$", "").trim();
    // The trailing time is removed first so its colon is not taken as the last colon. "NHL:
    // Hurricanes at Jets (ESPN) 19:00" becomes "NHL: Hurricanes at Jets", and the part after the
    // colon is "Hurricanes at Jets".
    int colon = ev.lastIndexOf(':');
    // The colon must not be in the first position, and at least three characters must follow it.
    // The text after it is used only if it contains a team separator, so titles with other colons
    // are kept whole.
    if (colon > 0 && colon < ev.length() - 3
        && TEAM_SPLIT.matcher(ev.substring(colon + 1)).find()) {
      ev = ev.substring(colon + 1).trim();
    }
    // The limit of 2 splits only at the first separator, so "A vs B vs C" gives "A" and "B vs C".
    String[] parts = TEAM_SPLIT.split(ev, 2);
    if (parts.length == 2 && !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty()) {
      return new String[]{parts[0].trim(), parts[1].trim()};
    }
    // No separator found: the whole cleaned text is returned as the home side, and eventKeys falls
    // back to title matching.
    return new String[]{ev, ""};
  }

  static String timeLabel(long startSec) {
    // Formats in the device's default time zone. A new formatter is built on each call, so no
    // formatter is shared between the worker threads.
    return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(startSec * 1000L));
  }

  /**
   * A month as a three-letter abbreviation or full word; "sept" and "september" are also accepted.
   * \b stops the match at the end of a word.
   */
  static final String MONTH_WORD = "(jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?|may|june?|july?|aug(?:ust)?|sept?(?:ember)?|oct(?:ober)?|nov(?:ember)?|dec(?:ember)?)\\b";

  /**
   * Year first, with "-", "/" or "." as separators; group 1 is the year, 2 the month, 3 the day.
   */
  static final Pattern DATE_YMD = Pattern.compile(
      "(20\\d{2})[-/.](\\d{1,2})[-/.](\\d{1,2})");
  /**
   * Day/month/year or month/day/year with a four-digit year beginning with 20. The lookbehind
   * keeps it from starting in the middle of a longer number.
   */
  static final Pattern DATE_DMY = Pattern.compile(
      "(?<!\\d)(\\d{1,2})[-/.](\\d{1,2})[-/.](20\\d{2})");
  /**
   * Day then month word, as in "14th mar". Group 1 is the day and group 2 the month word.
   */
  static final Pattern DATE_DAY_MON = Pattern.compile(
      "(?i)(?<!\\d)(\\d{1,2})(?:st|nd|rd|th)?\\s+" + SportsChannelMatcher.MONTH_WORD);
  /**
   * Month word then day, as in "mar. 14". Group 1 is the month word and group 2 the day.
   */
  static final Pattern DATE_MON_DAY = Pattern.compile(
      "(?i)\\b" + SportsChannelMatcher.MONTH_WORD + "\\.?\\s+(\\d{1,2})(?!\\d)");

  /**
   * Whether the dates written in a channel name fit the event start: a
   * channel without any date always passes; a dated channel passes only if
   * one of its dates lies within 36h of the event (year-less day/month
   * forms use the event's UTC year; numeric d/m/y is tried in both orders).
   */
  static boolean dateFits(String haystackLower, long eventStartEpochSec) {
    // Year-less forms take the event's UTC year, matching near(), which also works in UTC.
    Calendar ev = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    ev.setTimeInMillis(eventStartEpochSec * 1000L);
    int evYear = ev.get(Calendar.YEAR);
    // Set by any date found that misses, so a name whose only dates are far from the event fails.
    // A name with no date passes.
    boolean dated = false;
    Matcher m = DATE_YMD.matcher(haystackLower);
    // Returns true on the first date that is close enough, so one fitting date is enough even if
    // others are far off.
    while (m.find()) {
      if (near(eventStartEpochSec, Integer.parseInt(m.group(1)),
          Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))) return true;
      dated = true;
    }
    m = DATE_DMY.matcher(haystackLower);
    while (m.find()) {
      int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(2));
      int c = Integer.parseInt(m.group(3));
      // day-month-year first, then month-day-year.
      if (near(eventStartEpochSec, c, b, a) || near(eventStartEpochSec, c, a, b)) return true;
      dated = true;
    }
    m = DATE_DAY_MON.matcher(haystackLower);
    while (m.find()) {
      // The month patterns ignore case, and the captured word is lowercased before the MONTHS
      // lookup. Names with capital letters work even though dateFits is given ci.name.
      int mon = (MONTHS.indexOf(m.group(2).substring(0, 3).toLowerCase(Locale.US)) / 3) + 1;
      if (near(eventStartEpochSec, evYear, mon, Integer.parseInt(m.group(1)))) return true;
      dated = true;
    }
    m = DATE_MON_DAY.matcher(haystackLower);
    while (m.find()) {
      int mon = (MONTHS.indexOf(m.group(1).substring(0, 3).toLowerCase(Locale.US)) / 3) + 1;
      if (near(eventStartEpochSec, evYear, mon, Integer.parseInt(m.group(2)))) return true;
      dated = true;
    }
    return !dated;
  }

  static boolean near(long eventStartEpochSec, int y, int mo, int d) {
    // Days up to 31 pass for every month. Calendar is lenient by default, so a day past the
    // month's end rolls into the next month.
    if (mo < 1 || mo > 12 || d < 1 || d > 31) return false;
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.clear();
    c.set(y, mo - 1, d, 12, 0, 0);
    // Compares noon UTC of the date with the event start. For an event at 20:00 UTC on day D, noon
    // D is 8 h away, noon D+1 16 h, noon D-1 32 h (all pass), and noon D+2 40 h fails the 36 h
    // (129600 s) limit.
    return Math.abs(c.getTimeInMillis() / 1000 - eventStartEpochSec) <= 36 * 3600;
  }

  static synchronized Map<String, List<String>> getSportsMap(Context context) {
    // Derived TSV: channel_key<TAB>stream. One key may map to several streams.
    File derived = new File(context.getFilesDir(), "external_epg_sports_map.tsv");
    // Stamp 0 means there is no derived file; a real file whose stamp happens to be 0 is treated
    // the same way.
    long stamp = derived.exists() ? derived.lastModified() ^ derived.length() : 0L;
    Map<String, List<String>> cached = sportsMap;
    // Returns the cached map while the file's stamp is unchanged. The fallback map built below is
    // cached under stamp 0 until the derived file appears.
    if (cached != null && sportsMapStamp == stamp) return cached;
    Map<String, List<String>> out = new HashMap<>();
    if (stamp != 0L) {
      try {
        BufferedReader r = new BufferedReader(new InputStreamReader(
            new FileInputStream(derived), StandardCharsets.UTF_8), 65536);
        String line;
        while ((line = r.readLine()) != null) {
          int tab = line.indexOf('\t');
          // Lines without a tab, or with an empty key before it, are skipped.
          if (tab <= 0) continue;
          String key = line.substring(0, tab);
          List<String> streams = out.get(key);
          if (streams == null) out.put(key, streams = new ArrayList<>(2));
          // Everything after the first tab is the stream id, so one key collects as many stream
          // ids as it has lines.
          streams.add(line.substring(tab + 1));
        }
        r.close();
      } catch (Exception e) {
        // The entries read before the error are kept and cached under the current stamp.
        Log.e(TAG, "Error reading sports EPG map", e);
      }
    } else {
      // No derived file: group the external EPG stream map by channel key.
      for (Map.Entry<String, String> e : ExternalEpgManager.getStreamMap(context).entrySet()) {
        List<String> streams = out.get(e.getValue());
        if (streams == null) out.put(e.getValue(), streams = new ArrayList<>(2));
        streams.add(e.getKey());
      }
    }
    sportsMap = out;
    sportsMapStamp = stamp;
    return out;
  }

  /**
   * Channels for one event: guide matches (scored 120 live / 110 upcoming)
   * and channels whose names name the event (100, +5 when also on the
   * guide), sorted and capped at MAX_RESULTS.
   */
  public static List<ChannelMatch> findMatches(Context context, SportsEvent e,
                                                List<ChannelInfo> channels) {
    List<ChannelMatch> out = new ArrayList<>();
    EventKeys ek = eventKeys(e);
    // An event without keys gets no guide or name matches; MatchWorker may still add broadcaster
    // rows.
    if (!ek.valid()) return out;

    Map<String, ChannelMatch> found = new HashMap<>();
    Map<String, ChannelInfo> chanByStream = new HashMap<>();
    // If two channels share a stream id, the later one wins this lookup.
    for (ChannelInfo ci : channels) chanByStream.put(ci.streamId, ci);

    long nowSec = System.currentTimeMillis() / 1000;
    long from, to;
    // With a known start, the window runs from 30 min before to 3 h after, e.g. start 1000000
    // gives 998200 to 1010800. Without one, it runs from 3 h ago to 24 h ahead.
    if (e.startEpoch > 0) {
      from = e.startEpoch - 30 * 60;
      to = e.startEpoch + 3 * 3600;
    } else {
      from = nowSec - 3 * 3600;
      to = nowSec + 24 * 3600;
    }

    // Pass 1: EPG programmes inside the event window whose text names the
    // event, resolved to playlist channels through the sports map.
    Map<String, List<String>> sports = getSportsMap(context);
    for (EpgEntry en : getEpgIndex(context)) {
      // Keeps programmes that overlap the window at all, not only those that start inside it.
      if (en.stop <= from || en.start >= to) continue;
      if (!ek.matches(en.hay)) continue;
      List<String> sids = sports.get(en.key);
      if (sids == null) continue;
      // Live means the programme has started and has not yet ended.
      boolean live = en.start <= nowSec && en.stop > nowSec;
      String why = (live ? "LIVE on guide: " : "Guide " + timeLabel(en.start) + ": ") + en.title;
      for (String sid : sids) {
        ChannelInfo ci = chanByStream.get(sid);
        // A stream keeps the first guide programme found for it, in file order; its stream id must
        // be in the snapshot.
        if (ci == null || found.containsKey(sid)) continue;
        ChannelMatch cm = new ChannelMatch(ci.name, ci.streamId, ci.categoryName,
            live ? 120 : 110);
        cm.categoryId = ci.categoryId;
        cm.reason = why;
        found.put(sid, cm);
      }
    }

    // Pass 2 (structural name scan): the event's keys are in the channel
    // name and any date in the name fits the event.
    for (ChannelInfo ci : channels) {
      // The cheap substring gate comes first, so norm() is built only for channels that may match.
      if (!ek.maybeIn(ci.alnum)) continue;
      if (!ek.matches(ci.norm())) continue;
      // Dates in the name are checked only when the event has a start time.
      if (e.startEpoch > 0 && !dateFits(ci.name, e.startEpoch)) continue;
      ChannelMatch prev = found.get(ci.streamId);
      if (prev != null) {
        // A channel found by both passes keeps its guide reason and gets 5 points more, e.g. 120
        // becomes 125.
        prev.score += 5;
        continue;
      }
      ChannelMatch cm = new ChannelMatch(ci.name, ci.streamId, ci.categoryName, 100);
      cm.categoryId = ci.categoryId;
      cm.reason = "Event channel";
      found.put(ci.streamId, cm);
    }
    out.addAll(found.values());
    // Rows are ordered by reasonRank first: "Event channel" rows (rank 0) come before guide rows
    // (rank 1), whatever their scores. Within a rank, higher scores come first, then names A to Z
    // ignoring case.
    Collections.sort(out, new Comparator<ChannelMatch>() {
      @Override
      public int compare(ChannelMatch a, ChannelMatch b) {
        int ra = reasonRank(a.reason), rb = reasonRank(b.reason);
        if (ra != rb) return ra - rb;
        if (a.score != b.score) return b.score - a.score;
        return a.name.compareToIgnoreCase(b.name);
      }
    });
    // Copying the subList drops the dropped tail and makes the list independent of the longer one.
    if (out.size() > MAX_RESULTS) out = new ArrayList<>(out.subList(0, MAX_RESULTS));
    // now-playing refinement on the shown results only.
    for (int i = 0, n = Math.min(out.size(), MAX_RESULTS); i < n; i++) {
      ChannelMatch cm = out.get(i);
      if (cm.reason != null && cm.reason.startsWith("LIVE on guide")) continue; // title already says what airs
      // Looked up one row at a time, for at most MAX_RESULTS rows.
      String title = ExternalEpgManager.getNowPlayingTitle(context, cm.streamId);
      if (title != null && !title.isEmpty()) cm.nowPlaying = title;
    }
    return out;
  }

  /**
   * Runs synchronously. On the main thread getChannelSnapshot returns only a cached list, or an
   * empty one, so the result may be empty there.
   */
  public static List<ChannelMatch> matchChannels(Context context, String eventTitle) {
    SportsEvent e = new SportsEvent();
    e.strEvent = eventTitle == null ? "" : eventTitle;
    return findMatches(context, e, getChannelSnapshot());
  }

  public static class PrewarmRunnable implements Runnable {
    @Override public void run() {
      long t0 = System.currentTimeMillis();
      // Building the snapshot is the whole job; the size and time taken are only logged.
      int n = getChannelSnapshot().size();
      Log.d(TAG, "Channel snapshot ready: " + n + " in "
          + (System.currentTimeMillis() - t0) + " ms");
    }
  }

  public static class MatchWorker implements Runnable {
    Activity activity; SportsEvent e; List<ChannelInfo> channels; Dialog loading;
    public MatchWorker(Activity a, SportsEvent e, List<ChannelInfo> c, Dialog d) {
      activity = a; this.e = e; channels = c; loading = d;
    }
    @Override public void run() {
      List<ChannelMatch> matches;
      try {
        // A null list is filled here, on the worker thread, so the playlist is never read on the
        // UI thread.
        if (channels == null) channels = getChannelSnapshot();
        matches = findMatches(activity, e, channels);
        // Add channels carrying the event's declared broadcasters.
        addNetworkMatches(e, channels, matches);
      } catch (Throwable t) {
        Log.e(TAG, "Matching failed", t);
        matches = new ArrayList<>();
      }
      // Dialogs can only be touched on the main thread, so the result is handed to the main
      // looper.
      new Handler(Looper.getMainLooper()).post(
          new ShowResult(activity, e, matches, channels, loading));
    }
  }

  public static class ShowResult implements Runnable {
    Activity activity; SportsEvent e; List<ChannelMatch> matches; List<ChannelInfo> channels; Dialog loading;
    public ShowResult(Activity a, SportsEvent e, List<ChannelMatch> m, List<ChannelInfo> c, Dialog d) {
      activity = a; this.e = e; matches = m; channels = c; loading = d;
    }
    @Override public void run() {
      // Cleared first, so the click guard is released even when the activity has gone away.
      matchPending = false;
      if (loading != null) { try { loading.dismiss(); } catch (Exception ignored) {} }
      // Showing a dialog for a finishing activity would fail, so the result is dropped.
      if (activity == null || activity.isFinishing()) return;
      showPicker(activity, e, matches, channels);
    }
  }

  // ===================== picker UI =====================

  static Dialog showLoading(Activity activity, String message) {
    // Any failure, such as an activity whose window is gone, returns null; callers check for null
    // before dismissing.
    try {
      Dialog dialog = new Dialog(activity);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      LinearLayout ll = new LinearLayout(activity);
      ll.setOrientation(LinearLayout.HORIZONTAL);
      ll.setGravity(Gravity.CENTER_VERTICAL);
      int pad = dp2px(activity, 18);
      ll.setPadding(pad, pad, pad, pad);
      // Uses the host's drawable when it exists, otherwise a flat dark color.
      applyBackground(activity, ll, "round_dlg_bg", "#ff1c1f26");

      ProgressBar bar = new ProgressBar(activity);
      bar.setIndeterminate(true);
      ll.addView(bar, new LinearLayout.LayoutParams(dp2px(activity, 32), dp2px(activity, 32)));

      TextView tv = new TextView(activity);
      tv.setText(message);
      tv.setTextColor(0xffffffff);
      tv.setTextSize(14);
      tv.setPadding(dp2px(activity, 14), 0, 0, 0);
      ll.addView(tv);

      dialog.setContentView(ll);
      if (dialog.getWindow() != null) {
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      }
      // Cancelling hides only the spinner; the worker keeps running and its result is still shown.
      dialog.setCancelable(true);
      dialog.show();
      return dialog;
    } catch (Exception e) {
      return null;
    }
  }

  static void applyBackground(Activity activity, View view, String drawName,
      String fallbackHex) {
    try {
      // getIdentifier returns 0 when no drawable of that name exists, which leads to the fallback
      // color.
      int resId = activity.getResources().getIdentifier(drawName, "drawable",
          activity.getPackageName());
      if (resId != 0) { view.setBackgroundResource(resId); return; }
    } catch (Exception ignored) {}
    // Each fallback hex has eight digits, read by Color.parseColor as alpha then RGB.
    view.setBackgroundColor(Color.parseColor(fallbackHex));
  }

  static void showPicker(Activity activity, SportsEvent e,
      List<ChannelMatch> matches, List<ChannelInfo> channels) {
    final Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    int pad = dp2px(activity, 18);
    root.setPadding(pad, pad, pad, pad);
    applyBackground(activity, root, "round_dlg_bg", "#ff1c1f26");

    TextView title = new TextView(activity);
    String eventLine = e.strEvent
        + (e.startEpoch > 0 ? "  \u2022  " + e.getLocalTime() : "");
    title.setText(eventLine);
    title.setTextSize(16);
    title.setTextColor(0xffffffff);
    title.setGravity(Gravity.CENTER_HORIZONTAL);
    root.addView(title);

    String subtitle;
    final List<ChannelMatch> listed;
    // listed is what the picker shows and what the search box restores when cleared: the matches,
    // or sports suggestions when there are none.
    if (!matches.isEmpty()) {
      listed = matches;
      subtitle = matches.size() + " channel" + (matches.size() == 1 ? "" : "s")
          + " found \u2014 pick the one you want";
    } else {
      listed = sportsSuggestions(channels);
      subtitle = "No channel found for this event. Search any channel below.";
    }

    TextView sub = new TextView(activity);
    sub.setText(subtitle);
    sub.setTextSize(12);
    sub.setTextColor(0xffb9a8e0);
    sub.setGravity(Gravity.CENTER_HORIZONTAL);
    sub.setPadding(0, dp2px(activity, 4), 0, 0);
    root.addView(sub);

    View line = new View(activity);
    LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp2px(activity, 1));
    lineParams.setMargins(0, dp2px(activity, 8), 0, dp2px(activity, 10));
    line.setLayoutParams(lineParams);
    line.setBackgroundColor(0xff444444);
    root.addView(line);

    final EditText searchBox = new EditText(activity);
    searchBox.setHint("Search any channel...");
    searchBox.setHintTextColor(0xff888888);
    searchBox.setTextColor(0xffffffff);
    searchBox.setSingleLine(true);
    searchBox.setPadding(dp2px(activity, 10), dp2px(activity, 6), dp2px(activity, 10), dp2px(activity, 6));
    applyBackground(activity, searchBox, "item_edit_bg", "#ff2a2e39");
    root.addView(searchBox);

    ScrollView sv = new ScrollView(activity);
    // A fixed height of 55% of the screen, used even when the list is shorter.
    int maxH = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.55f);
    LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, maxH);
    svParams.setMargins(0, dp2px(activity, 10), 0, 0);
    sv.setLayoutParams(svParams);

    final LinearLayout listLayout = new LinearLayout(activity);
    listLayout.setOrientation(LinearLayout.VERTICAL);

    Button firstBtn = null;
    for (ChannelMatch m : listed) {
      Button btn = createChannelButton(activity, m, dialog);
      // The first row gets focus after show(), so a D-pad user starts on the best match.
      if (firstBtn == null) firstBtn = btn;
      listLayout.addView(btn);
    }
    sv.addView(listLayout);
    root.addView(sv);

    // The watcher receives both lists so each keystroke can rebuild the rows from scratch.
    searchBox.addTextChangedListener(new DialogSearchWatcher(activity, listed,
        channels, listLayout, sub, subtitle, dialog));

    Button cancel = new Button(activity);
    cancel.setText("Cancel");
    cancel.setTextColor(0xffffffff);
    applyBackground(activity, cancel, "btn_fav_bg", "#ff555555");
    LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp2px(activity, 40));
    cParams.setMargins(0, dp2px(activity, 12), 0, 0);
    cancel.setLayoutParams(cParams);
    cancel.setOnClickListener(new DismissClick(dialog));
    root.addView(cancel);

    dialog.setContentView(root);
    if (dialog.getWindow() != null) {
      // At most 520 dp wide, and never more than 92% of the screen width.
      int dialogWidth = Math.min(dp2px(activity, 520),
          (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f));
      dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    dialog.show();
    // Focus is requested after show(), once the dialog's views are attached.
    if (firstBtn != null) firstBtn.requestFocus();
  }

  /** Sports-looking channels as browse suggestions only. */
  static List<ChannelMatch> sportsSuggestions(List<ChannelInfo> channels) {
    // A null list, possible after a failed snapshot, gives no suggestions.
    List<ChannelMatch> out = new ArrayList<>();
    if (channels == null) return out;
    for (ChannelInfo ci : channels) {
      String cat = ci.categoryName != null ? ci.categoryName.toLowerCase(Locale.US) : "";
      String name = ci.name.toLowerCase(Locale.US);
      // A channel qualifies by "sport" in its name or category, or "ppv" or "event" in its
      // category. Rows score 0 and have no reason, in playlist order.
      if (cat.contains("sport") || name.contains("sport")
          || cat.contains("ppv") || cat.contains("event")) {
        ChannelMatch m = new ChannelMatch(ci.name, ci.streamId, ci.categoryName, 0);
        m.categoryId = ci.categoryId;
        out.add(m);
        // Stops after MAX_SEARCH_ROWS suggestions, so large playlists still give a short list.
        if (out.size() >= MAX_SEARCH_ROWS) break;
      }
    }
    return out;
  }

  public static Button createChannelButton(Activity activity, ChannelMatch ch, Dialog dialog) {
    Button b = new Button(activity);
    b.setAllCaps(false);
    StringBuilder label = new StringBuilder(ch.toString());
    String detail = ch.getDetail();
    // The detail line is added only when it is not empty, so rows without one stay one line tall.
    if (!detail.isEmpty()) label.append('\n').append(detail);
    b.setText(label.toString());
    b.setTextColor(0xffffffff);
    b.setTextSize(13);
    b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    b.setPadding(dp2px(activity, 12), dp2px(activity, 8), dp2px(activity, 12), dp2px(activity, 8));
    b.setFocusable(true);
    b.setClickable(true);
    applyBackground(activity, b, "btn_fav_bg", "#ff2a2e39");
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    p.setMargins(0, dp2px(activity, 3), 0, dp2px(activity, 3));
    b.setLayoutParams(p);
    // Each row holds its own listener bound to its match and the picker dialog.
    b.setOnClickListener(new ChannelClickListener(activity, ch, dialog));
    return b;
  }

  private static int dp2px(Context c, float dp) {
    // Adds 0.5 to round to the nearest pixel: 18 dp at density 2.0 gives 36.5, truncated to 36. A
    // null context assumes a density of 2.
    return (int) (c == null ? dp * 2 : dp * c.getResources().getDisplayMetrics().density + 0.5f);
  }

  public static class DialogSearchWatcher implements TextWatcher {
    Activity activity;
    List<ChannelMatch> eventMatches;
    List<ChannelInfo> allChannels;
    LinearLayout listContainer;
    TextView subtitle;
    String defaultSubtitle;
    Dialog dialog;

    public DialogSearchWatcher(Activity a, List<ChannelMatch> em, List<ChannelInfo> ac, LinearLayout lc, TextView sub, String defaultSub, Dialog d) {
      activity = a;
      eventMatches = em;
      allChannels = ac;
      listContainer = lc;
      subtitle = sub;
      defaultSubtitle = defaultSub;
      dialog = d;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      if (listContainer == null) return;
      // Normalized the same way as ChannelInfo.search, so contains() compares like with like.
      String filter = ExternalEpgManager.normalizeText(s.toString()).trim();
      // The list is rebuilt on every change, not filtered in place.
      listContainer.removeAllViews();

      // An empty filter restores the original rows and subtitle.
      if (filter.isEmpty()) {
        subtitle.setText(defaultSubtitle);
        for (ChannelMatch m : eventMatches) {
          listContainer.addView(createChannelButton(activity, m, dialog));
        }
        return;
      }

      int shownCount = 0;
      // First the matching event channels, so they stay at the top.
      Set<String> eventStreams = new HashSet<>();
      // Event rows matching the filter come first and are never capped; they still count toward
      // MAX_SEARCH_ROWS for the playlist rows below.
      for (ChannelMatch m : eventMatches) {
        if (matchesFilter(m.name, m.categoryName, filter)) {
          listContainer.addView(createChannelButton(activity, m, dialog));
          shownCount++;
        }
      }
      // Every event stream is excluded from the playlist part, so no channel appears twice.
      for (ChannelMatch m : eventMatches) {
        eventStreams.add(m.streamId);
      }

      // Then matching channels from the full playlist, excluding event channels.
      if (allChannels != null) {
        for (ChannelInfo ci : allChannels) {
          // With 120 matching suggestions already shown, no playlist rows are added.
          if (shownCount >= MAX_SEARCH_ROWS) break;
          if (eventStreams.contains(ci.streamId)) continue;
          // Uses the precomputed search string when present, otherwise normalizes name and
          // category on the spot.
          boolean hit = ci.search != null
              ? ci.search.contains(filter)
              : matchesFilter(ci.name, ci.categoryName, filter);
          if (!hit) continue;

          ChannelMatch m = new ChannelMatch(ci.name, ci.streamId, ci.categoryName, 0);
          m.categoryId = ci.categoryId;
          listContainer.addView(createChannelButton(activity, m, dialog));
          shownCount++;
        }
      }

      if (shownCount == 0) {
        subtitle.setText("No channel matches \"" + s.toString().trim() + "\"");
      } else {
        // A "+" is shown whenever the cap was reached, since more rows may have matched.
        subtitle.setText("Search results: " + shownCount + (shownCount >= MAX_SEARCH_ROWS ? "+" : ""));
      }
    }

    @Override
    public void afterTextChanged(Editable s) {}
  }

  /** Whether the normalized name or category contains the (already normalized) filter. */
  static boolean matchesFilter(String name, String category, String filter) {
    // Both texts are normalized on each call; the filter must already be normalized.
    if (ExternalEpgManager.normalizeText(name).contains(filter)) {
      return true;
    }
    return category != null && ExternalEpgManager.normalizeText(category).contains(filter);
  }

  public static class DismissClick implements View.OnClickListener {
    Dialog dialog;
    public DismissClick(Dialog d) { dialog = d; }
    @Override
    public void onClick(View v) { try { dialog.dismiss(); } catch (Exception ignored) {} }
  }

  public static class ChannelClickListener implements View.OnClickListener {
    Activity activity;
    ChannelMatch match;
    Dialog dialog;
    public ChannelClickListener(Activity a, ChannelMatch m, Dialog d) {
      activity = a;
      match = m;
      dialog = d;
    }

    @Override
    public void onClick(View v) {
      // Dismiss the picker immediately so the user sees feedback instantly.
      if (dialog != null) { try { dialog.dismiss(); } catch (Exception ignored) {} }
      // playChannel may still ignore the click because of its debounce.
      playChannel(activity, match);
      // Copied even when playChannel ignored the click.
      lastEvent = pendingEvent;
    }
  }

  /** Starts a channel launch unless one is pending or the last was under PLAY_DEBOUNCE_MS ago. */
  public static void playChannel(Activity activity, ChannelMatch match) {
    // A null activity or match starts nothing and leaves the flags unchanged.
    if (activity == null || match == null) return;
    long now = System.currentTimeMillis();
    // Drops the click while a launch is pending or within 3 s of the last one.
    if (playPending || now - lastPlayAt < PLAY_DEBOUNCE_MS) return;
    playPending = true;
    lastPlayAt = now;
    // Shown before the thread starts; PlayLaunch dismisses it on the main thread.
    Dialog dialog = showLoading(activity, "Opening " + match.name + "...");
    new Thread(new PlayWorker(activity, match, dialog), "sports-play").start();
  }

  public static class PlayWorker implements Runnable {
    final Activity activity;
    final ChannelMatch m;
    final Dialog loading;
    public PlayWorker(Activity a, ChannelMatch m, Dialog d) {
      activity = a;
      this.m = m;
      loading = d;
    }
    @Override
    public void run() {
      int[] pos = null;
      String err = null;
      try {
        // Done off the UI thread because it opens a database and calls host methods.
        pos = findPosition(activity, m);
      } catch (Throwable t) {
        Log.e(TAG, "Error locating channel " + m.name, t);
        // Stores only the message. PlayLaunch still runs, with a null pos, and shows this text.
        err = t.getMessage() != null ? t.getMessage() : t.toString();
      }
      new Handler(Looper.getMainLooper())
          .post(new PlayLaunch(activity, m, loading, pos, err));
    }
  }

  public static class PlayLaunch implements Runnable {
    final Activity activity;
    final ChannelMatch m;
    final Dialog loading;
    final int[] pos;
    final String err;
    public PlayLaunch(Activity a, ChannelMatch m, Dialog d, int[] pos, String err) {
      activity = a;
      this.m = m;
      loading = d;
      this.pos = pos;
      this.err = err;
    }
    @Override public void run() {
      // Clearing the flag and setting lastPlayAt again means the 3 s debounce counts from the end
      // of this launch.
      playPending = false;
      lastPlayAt = System.currentTimeMillis();
      if (loading != null) { try { loading.dismiss(); } catch (Exception ignored) {} }
      // A finishing activity gets no toast or launch, but the flags above are already reset.
      if (activity.isFinishing()) return;

      if (err != null) {
        Toast.makeText(activity, "Unable to open channel: " + err, Toast.LENGTH_SHORT).show();
        return;
      }
      // A null pos comes from findPosition when the category list is missing or the stream was in
      // neither category searched.
      if (pos == null) {
        Toast.makeText(activity,
            m.name + " is hidden or locked in your playlist settings.", Toast.LENGTH_LONG).show();
        return;
      }

      try {
        // Store the category/channel positions in the host, then open its live screen.
        Class<?> prefsClass = Class.forName("p2.b");
        // The same class is built the same way as in findPosition, with the activity as its
        // Context.
        Object prefs = prefsClass.getConstructor(Context.class).newInstance(activity);
        prefsClass.getMethod("U", int.class).invoke(prefs, pos[0]);
        prefsClass.getMethod("V", int.class).invoke(prefs, pos[1]);

        // Chooses which of the two host activity classes to start.
        boolean tv = isTvDevice(activity);
        Class<?> targetActivity = Class.forName(
            tv ? "com.fenvozo.livestore.activities.LiveActivity"
               : "com.fenvozo.livestore.activities.mobile.LiveMobileActivity");
        Intent intent = new Intent(activity, targetActivity);
        intent.putExtra("stream_id", m.streamId);
        intent.putExtra("name", m.name);
        // pos[1] is the index within the category's item list that findPosition searched.
        intent.putExtra("channel_pos", pos[1]);
        activity.startActivity(intent);

        Toast.makeText(activity, "Playing " + m.name, Toast.LENGTH_SHORT).show();
      } catch (Throwable t) {
        Log.e(TAG, "Error playing channel " + m.name, t);
        Toast.makeText(activity, "Unable to open channel: " + (t.getMessage() != null ? t.getMessage() : t.toString()),
            Toast.LENGTH_SHORT).show();
      }
    }
  }

  /** Host's TV check, falling back to the leanback system feature. */
  static boolean isTvDevice(Context context) {
    try {
      Class<?> cls = Class.forName("p2." + "a");
      // Any failure, such as a missing class or method, an exception from the call, or a null
      // result, falls back to the system feature check.
      return (boolean) cls.getMethod("k", Context.class).invoke(null, context);
    } catch (Throwable ignored) {
      return context.getPackageManager().hasSystemFeature("android.software.leanback");
    }
  }

  /** Replicated adapter launch math. Returns {categoryIndex, channelIndex} or null. */
  static int[] findPosition(Context context, ChannelMatch m) throws Exception {
    Class<?> prefsClass = Class.forName("p2." + "b");
    Object prefs = prefsClass.getConstructor(Context.class).newInstance(context);
    Object categories = prefsClass.getMethod("j").invoke(prefs);

    // Let the host process the category list before the lookup.
    Class<?> categoryProcessorClass = Class.forName("m2" + "." + "p");
    categoryProcessorClass.getMethod("a", List.class, Context.class).invoke(null, categories, context);

    Class<?> ltvAppClass = Class.forName("com.fenvozo.livestore.apps.LTVApp");
    List<?> loadedCategories = (List<?>) ltvAppClass.getField("r").get(null);
    // A missing list cannot be searched, so null is returned and PlayLaunch shows its
    // hidden-or-locked toast.
    if (loadedCategories == null) return null;

    Class<?> catClass = Class.forName("com.fenvozo.livestore.models.CategoryModel");
    Method getCatId = catClass.getMethod("getId");
    Method getStreamId = Class.forName("com.fenvozo.livestore.models.EPGChannel")
        .getMethod("getStream_id");

    boolean isFavorite = (boolean) prefsClass.getMethod("i").invoke(prefs);
    // Both values are read once and passed unchanged to each per-category item query below.
    int limit = (int) prefsClass.getMethod("u").invoke(prefs);

    // Look in the "all_id" category first, then in the channel's own category.
    Object realm = RealmBg.open();
    // The finally block closes the database even when a reflective call throws.
    try {
      Method getAllItems = realm.getClass().getMethod("m",
          catClass, String.class, boolean.class, int.class);
      List<?> allItems = null;
      // "all_id" is tried first, so a channel found there is reported by its index in that
      // category rather than in its own.
      String[] starts = {"all_id", m.categoryId};
      for (String startId : starts) {
        // Rows without a category id are searched only under "all_id".
        if (startId == null || startId.isEmpty()) continue;
        for (int i = 0; i < loadedCategories.size(); i++) {
          Object category = loadedCategories.get(i);
          // Compared ignoring case; a null id becomes "null" through String.valueOf, so it matches
          // nothing real.
          if (!startId.equalsIgnoreCase(String.valueOf(getCatId.invoke(category)))) continue;
          allItems = (List<?>) getAllItems.invoke(realm, category, "", isFavorite, limit);
          int idx = indexOfStream(allItems, getStreamId, m.streamId);
          if (idx >= 0) return new int[]{i, idx};
          // Only the first loaded category with this id is searched for each start id.
          break; // bucket checked, stream not in it; try the next start id.
        }
      }
    } finally {
      RealmBg.close(realm);
    }
    return null;
  }

  static int indexOfStream(List<?> list, Method getStreamId, String streamId) throws Exception {
    // A null list means the stream is not there.
    if (list == null) return -1;
    for (int i = 0; i < list.size(); i++) {
      Object item = list.get(i);
      // streamId must not be null; the value returned for each item may be null.
      if (streamId.equals(getStreamId.invoke(item))) return i;
    }
    return -1;
  }

  // ===================== broadcaster matches =====================

  /**
   * Replaces previously added "##" rows in matches with up to 40 playlist
   * channels whose names contain one of the event's declared broadcasters
   * (SportsEvent.channels), then re-sorts matches.
   */
  static void addNetworkMatches(SportsEvent e, List<ChannelInfo> channels,
                                 List<ChannelMatch> matches) {
    if (e == null || channels == null || matches == null) return;
    // Drop rows whose channel name contains "##".
    for (int i = matches.size() - 1; i >= 0; i--) {
      String s = matches.get(i).name;
      if (s != null && s.contains("##")) matches.remove(i);
    }
    List<String> brands = e.channels;
    // An event without broadcaster names keeps its matches, minus any "##" rows, in their original
    // order.
    if (brands == null) return;
    // Broadcaster names of at least 3 characters.
    List<String> hints = new ArrayList<>();
    for (Object b : brands) {
      if (b == null) continue;
      String p = b.toString().trim();
      // Names shorter than 3 characters after trimming are ignored, so very short labels cannot
      // match many channels.
      if (p.length() >= 3) hints.add(p);
    }
    if (hints.isEmpty()) return;

    // One row per stream.
    Set<String> seen = new HashSet<>();
    // Streams already in matches are skipped, so a channel never appears twice.
    for (ChannelMatch c : matches) seen.add(c.streamId);
    int added = 0;
    final int CAP = 40;
    // Channels are taken in playlist order until 40 broadcaster rows have been added.
    for (int ci = 0, cn = channels.size(); ci < cn && added < CAP; ci++) {
      ChannelInfo ch = channels.get(ci);
      if (ch == null || seen.contains(ch.streamId)) continue;
      String l = ch.lower;
      if (l == null) continue;
      // Names with these markers are never added as broadcaster rows.
      if (l.contains("##") || l.contains(" vs") || l.contains("@")
          || l.contains("ppv") || l.contains("ended") || l.contains("exclusive")) continue;
      for (int hi = 0, hn = hints.size(); hi < hn; hi++) {
        // Each hint is lowercased and looked for in the channel's normalized name: hint "ESPN"
        // matches "espn 2 hd". The first hint that matches gives the row its reason.
        if (l.contains(hints.get(hi).toLowerCase())) {
          // Score 40 puts these rows below every guide and name match within any ordering by
          // score.
          ChannelMatch cm = new ChannelMatch(ch.name, ch.streamId, ch.categoryName, 40);
          cm.categoryId = ch.categoryId;
          cm.reason = "Broadcaster \u00b7 " + hints.get(hi);
          matches.add(cm);
          seen.add(ch.streamId); // one feed = one row, whatever the brand
          added++;
          break;
        }
      }
    }
    // Re-sort so broadcaster rows sit right under the structural ones.
    java.util.Collections.sort(matches, new java.util.Comparator<ChannelMatch>() {
      // Broadcaster rows have rank 2, so they sort after event-channel and guide rows, whatever
      // their scores.
      @Override public int compare(ChannelMatch a, ChannelMatch b) {
        int ra = reasonRank(a.reason), rb = reasonRank(b.reason);
        if (ra != rb) return ra - rb;
        if (a.score != b.score) return b.score - a.score;
        return a.name.compareToIgnoreCase(b.name);
      }
    });
  }

  static int reasonRank(String r) {
    // A null reason, as on suggestion rows, ranks with the "Event channel" rows.
    if (r == null) return 0;
    String s = r.toLowerCase();
    // Checked on the lowercased reason: "Broadcaster · X" gives 2, and "LIVE on guide: …" or
    // "Guide 19:00: …" give 1.
    if (s.contains("broadcaster")) return 2;
    if (s.contains("guide")) return 1;
    return 0;
  }

  // ===================== resume hook =====================

  static void ensureHook(final Activity a) {
    if (hookDone) return;
    // Set before registering, so later clicks never register a second hook.
    hookDone = true;
    Application app = a.getApplication();
    if (app == null) return;
    // One callback instance for the whole process.
    app.registerActivityLifecycleCallbacks(new SportsResumeHook());
  }
}
