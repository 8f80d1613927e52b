/*
 * Switches the player activity to an English audio track once its tracks are listed, and formats
 * track labels for display. start schedules repeated attempts on the main thread. Each attempt
 * reaches the activity's listTracks and selectTrack methods by reflection and reads a track's
 * language from a String field of its record. label and langName turn a language code and a track
 * id into readable text.
 */
package com.lanlano.iboaio;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Discover playback only
public final class DiscoverPlayer {
  /**
   * Track-type argument passed to both listTracks and selectTrack.
   */
  private static final int AUDIO = 1;
  private static final String TAG = "IBOPLAYER";
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private DiscoverPlayer() {}

  /**
   * Polls the player activity for up to 90 seconds and selects English audio once the audio
   * track list is available.
   */
  public static void start(final Activity a) {
    // The first try is 1.5 s after start, then one per second until selectEnglishAudio returns true, the
    // activity finishes, or 90 s pass.
    final long until = System.currentTimeMillis() + 90_000;
    MAIN.postDelayed(
        new Runnable() {
          public void run() {
            if (a.isFinishing() || System.currentTimeMillis() > until) return;
            if (!selectEnglishAudio(a)) MAIN.postDelayed(this, 1000);
          }
        },
        1500);
  }

  /**
   * Returns false only while the track list is empty or null, so the poller retries. It returns
   * true, ending polling, when English is first or absent, when there is a single track, after
   * switching, or on any reflection error. selectTrack is matched by name, by two parameters, and
   * by the exact class of the chosen track.
   */
  @SuppressWarnings("unchecked")
  private static boolean selectEnglishAudio(Activity a) {
    try {
      java.lang.reflect.Method listTracks = a.getClass().getMethod("listTracks", int.class);
      java.util.List<Object> list = (java.util.List<Object>) listTracks.invoke(a, AUDIO);
      if (list == null || list.isEmpty()) return false;
      Object first = list.get(0);
      Object hit = null;
      for (Object t : list)
        if (isEnglish(lang(t))) {
          hit = t;
          break;
        }
      if (hit == null || hit == first || list.size() < 2) return true;
      Method selectTrack = null;
      for (Method m : a.getClass().getMethods()) {
        Class<?>[] pt = m.getParameterTypes();
        if (m.getName().equals("selectTrack")
            && pt.length == 2
            && pt[0] == hit.getClass()
            && pt[1] == int.class) selectTrack = m;
      }
      if (selectTrack != null) {
        selectTrack.invoke(a, hit, AUDIO);
        Log.i(TAG, "audio -> " + lang(hit));
      }
      return true;
    } catch (Throwable t) {
      Log.i(TAG, "audio pick: " + t);
      return true;
    }
  }

  /**
   * Uses the first String field that getDeclaredFields returns as the language, or an empty string
   * when there is none or access fails.
   */
  private static String lang(Object rec) {
    try {
      for (Field f : rec.getClass().getDeclaredFields())
        if (f.getType() == String.class) {
          f.setAccessible(true);
          Object v = f.get(rec);
          return v == null ? "" : v.toString();
        }
    } catch (Throwable ignored) {
    }
    return "";
  }

  /**
   * Trimmed and lower-cased first, so "English (US)", "EN", "eng", "en-US" and "en_GB" match but
   * "enm" does not.
   */
  private static boolean isEnglish(String s) {
    s = s == null ? "" : s.trim().toLowerCase(java.util.Locale.US);
    return s.startsWith("english")
        || s.equals("en")
        || s.equals("eng")
        || s.startsWith("en-")
        || s.startsWith("en_");
  }
  // track label: language name, plus the decoded part after the last '#' of the id if any
  public static String label(String[] track) {
    // Example: code "en" with an id ending "#Commentary%20Track" gives "English  ·  Commentary
    // Track". A '#' at index 0 or as the last character is ignored.
    String lang = langName(track != null && track.length != 0 ? track[0] : "");
    try {
      String id = track != null && track.length > 1 ? track[1] : "";
      int hash = id.lastIndexOf('#');
      if (hash > 0 && hash < id.length() - 1) {
        String title =
            java.net.URLDecoder.decode(id.substring(hash + 1), "UTF-8")
                .trim();
        if (!title.isEmpty()) return lang + "  ·  " + title;
      }
    } catch (Throwable ignored) {
    }
    return lang;
  }

  private static String langName(String code) {
    // Empty, null and "und" map to Unknown, and "pob" gets a fixed name.
    if (code == null || code.isEmpty() || "und".equals(code)) return "Unknown";
    if ("pob".equals(code)) return "Portuguese (Brazil)";
    try {
      String n = new java.util.Locale(code).getDisplayLanguage(java.util.Locale.ENGLISH);
      // Locale echoes back codes it cannot name, so those are shown upper-cased instead.
      if (n == null || n.isEmpty() || n.equalsIgnoreCase(code)) return code.toUpperCase(java.util.Locale.US);
      // Strips a trailing parenthetical and a ", Modern" suffix from the English display name.
      n = n.replaceAll("\\s*\\(.*\\)\\s*$", "").replaceAll(",\\s*Modern$", "").trim();
      return n.isEmpty() ? code.toUpperCase(java.util.Locale.US) : n;
    } catch (Throwable t) {
      return code;
    }
  }
}
