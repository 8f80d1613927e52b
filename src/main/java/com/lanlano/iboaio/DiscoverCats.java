/*
 * Replaces the click behaviour of the discover screen's Movies and TV Shows labels with a picker
 * dialog that lists categories fetched from the panel's discover API. attach finds the labels by
 * their text, wraps their existing listeners and starts a background load. The load fills the
 * shared static movieList and tvList and stamps loadedAt on the main thread. pick reuses those
 * lists while they are fresh and otherwise waits for a load; show then opens the dialog. The
 * dialog's first entry runs the label's own action, and each other entry opens CategoryActivity
 * with the chosen row. The loading flag lets only one fetch run at a time.
 */
package com.lanlano.iboaio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.PanelUrl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Discover categories, cached for ten minutes
public final class DiscoverCats {
  /**
   * Each entry holds four strings in the order the intent extras read them, and index 2 is also
   * the dialog label. The field stays null until a load returns at least one row.
   */
  private static List<String[]> movieList; // {tab, key, title, row JSON}
  private static List<String[]> tvList;
  /**
   * Only a load that returned at least one row sets loadedAt, so a failed refresh keeps the old
   * lists and their timestamp.
   */
  private static long loadedAt, KEEP = 600000L;
  /**
   * Set inside synchronized load and cleared only in the main-thread callback; pollers read it on
   * the main thread.
   */
  private static boolean loading;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private DiscoverCats() {}

  /**
   * Builds the API root from the panel URL and adds a slash when one is missing, so a base without
   * a trailing slash still ends in "/api/". With no panel URL the result is the bare relative
   * "api/", which java.net.URL cannot parse, so get throws and the load keeps no rows.
   */
  static String base() {
    String u = PanelUrl._panelUrl == null ? "" : PanelUrl._panelUrl.trim();
    if (!u.isEmpty() && !u.endsWith("/")) u += "/";
    return u + "api/";
  }

  static int dpToPx(Activity a, float dp) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, a.getResources().getDisplayMetrics());
  }

  /** Attach the category pickers to the discover screen. */
  public static void attach(final Activity a) {
    // Any exception is swallowed so the screen keeps its own behaviour.
    try {
      View root = a.getWindow().getDecorView();
      wrap(a, find(root, "Movies"), false);
      wrap(a, find(root, "TV Shows"), true);
      // A null callback only fills the cache ahead of the first pick.
      load(a, null); // warm up the cache
    } catch (Throwable t) {
      // best effort
    }
  }

  private static void wrap(final Activity a, final TextView label, final boolean tv) {
    if (label == null) return;
    // The current listener is read before it is replaced, so the All entry can still run the
    // screen's own action. If it cannot be read, All only moves focus back to the label.
    final View.OnClickListener original = clickListener(label);
    label.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            pick(a, tv, new Runnable() {
              public void run() {
                if (original != null) original.onClick(label); // leads to All
                label.requestFocus();
              }
            });
          }
        });
  }

  /**
   * Reads the listener through View's private mListenerInfo and mOnClickListener fields, since
   * View has no public getter. A missing field or an access error yields null.
   */
  private static View.OnClickListener clickListener(View v) {
    try {
      Field lf = View.class.getDeclaredField("mListenerInfo");
      lf.setAccessible(true);
      Object info = lf.get(v);
      if (info == null) return null;
      Field of = info.getClass().getDeclaredField("mOnClickListener");
      of.setAccessible(true);
      return (View.OnClickListener) of.get(info);
    } catch (Throwable t) {
      return null;
    }
  }

  private static android.widget.LinearLayout.LayoutParams layoutParamsFor(TextView label) {
    ViewGroup.LayoutParams p = label.getLayoutParams();
    android.widget.LinearLayout.LayoutParams ll =
        new android.widget.LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    if (p instanceof ViewGroup.MarginLayoutParams)
      ll.rightMargin = ((ViewGroup.MarginLayoutParams) p).rightMargin;
    return ll;
  }

  /**
   * Depth-first search that returns the first TextView, in child order, whose text equals the
   * string exactly, or null when none does.
   */
  private static TextView find(View v, String text) {
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      if (text.contentEquals(t.getText())) return t;
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        TextView r = find(g.getChildAt(i), text);
        if (r != null) return r;
      }
    }
    return null;
  }

  // ---- picker dialog ----
  private static TextView button(
      final Activity a, TextView tmpl, String text, int focusColor, final Runnable onClick) {
    TextView b = new TextView(a);
    b.setText(text);
    b.setTextSize(TypedValue.COMPLEX_UNIT_PX, tmpl.getTextSize());
    b.setTypeface(tmpl.getTypeface());
    b.setPadding(
        tmpl.getPaddingLeft(),
        tmpl.getPaddingTop(),
        tmpl.getPaddingRight(),
        tmpl.getPaddingBottom());
    b.setTextColor(0xFF9AA3B0);
    StateListDrawable sel = new StateListDrawable();
    android.graphics.drawable.GradientDrawable hl = new android.graphics.drawable.GradientDrawable();
    hl.setColor(focusColor);
    hl.setCornerRadius(dpToPx(a, 20));
    sel.addState(new int[] {android.R.attr.state_focused}, hl);
    sel.addState(new int[] {}, new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
    b.setBackground(sel);
    b.setFocusable(true);
    b.setClickable(true);
    b.setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
          public void onFocusChange(View v, boolean hasFocus) {
            b.setTextColor(hasFocus ? Color.WHITE : 0xFF9AA3B0);
          }
        });
    b.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            onClick.run();
          }
        });
    return b;
  }

  /**
   * The cached list for this kind is used while it is younger than KEEP. Otherwise a toast shows,
   * a load runs, and whatever list exists is shown, even an empty one, so All is still offered.
   * Example: lists loaded at t and picked at t+9 min open at once; at t+11 min a fresh fetch runs
   * first.
   */
  private static void pick(final Activity a, final boolean tv, final Runnable all) {
    List<String[]> cached = tv ? tvList : movieList;
    if (cached != null && System.currentTimeMillis() - loadedAt < KEEP) {
      show(a, tv, cached, all);
      return;
    }
    Toast.makeText(a, "Loading categories…", Toast.LENGTH_SHORT).show();
    load(
        a,
        new Runnable() {
          public void run() {
            List<String[]> list = tv ? tvList : movieList;
            if (list == null) list = new ArrayList<String[]>();
            show(a, tv, list, all);
          }
        });
  }

  private static void show(
      final Activity a, boolean tv, final List<String[]> list, final Runnable all) {
    // The callback can arrive after the screen has started closing.
    if (a.isFinishing()) return;
    // Position 0 is the All entry, so category i sits at position i+1, and the click handler
    // subtracts one to map back.
    CharSequence[] items = new CharSequence[list.size() + 1];
    items[0] = tv ? "All TV Shows" : "All Movies";
    for (int i = 0; i < list.size(); i++) items[i + 1] = list.get(i)[2];
    new AlertDialog.Builder(a)
        .setTitle(tv ? "TV Shows" : "Movies")
        .setItems(
            items,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface d, int which) {
                if (which == 0) {
                  all.run();
                  return;
                }
                String[] s = list.get(which - 1);
                a.startActivity(
                    new Intent(a, CategoryActivity.class)
                        .putExtra("tab", s[0])
                        .putExtra("key", s[1])
                        .putExtra("title", s[2])
                        .putExtra("row", s[3])
                        .putExtra("kind", tv ? "tv" : "movie"));
              }
            })
        .show();
  }

  // ---- data ----
  private static synchronized void load(final Activity a, final Runnable then) {
    // While a fetch runs, a caller with a callback polls every 400 ms until loading clears and
    // then runs it. The poll is dropped if the activity finishes first. A caller without a
    // callback just returns.
    if (loading) {
      if (then != null)
        MAIN.postDelayed(
            new Runnable() {
              public void run() {
                if (a.isFinishing()) return;
                if (loading) MAIN.postDelayed(this, 400);
                else then.run();
              }
            },
            400);
      return;
    }
    loading = true;
    // Network work runs on a named background thread, and the results come back to the main thread
    // through MAIN.
    new Thread(
            new Runnable() {
              public void run() {
                List<String[]> movies = new ArrayList<String[]>();
                List<String[]> tvs = new ArrayList<String[]>();
                try {
                  // Home rows are sorted by the type of their first item. "tv" rows go to tvs,
                  // while "movie" rows and rows whose first item has no type go to movies. Rows
                  // with no items are dropped. Lower-cased titles are kept so that tab rows can be
                  // deduplicated.
                  JSONArray rows = rows(get(base() + "discover.php?action=home"));
                  HashSet<String> movieTitles = new HashSet<String>(), tvTitles = new HashSet<String>();
                  for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject r = rows.optJSONObject(i);
                    if (r == null) continue;
                    JSONArray items = r.optJSONArray("items");
                    String type =
                        items != null && items.length() > 0 && items.optJSONObject(0) != null
                            ? items.optJSONObject(0).optString("type", "movie")
                            : "";
                    String[] s = new String[] {"home", r.optString("key"), r.optString("title"), r.toString()};
                    if ("tv".equals(type)) {
                      tvs.add(s);
                      tvTitles.add(r.optString("title").toLowerCase());
                    } else if ("movie".equals(type)) {
                      movies.add(s);
                      movieTitles.add(r.optString("title").toLowerCase());
                    }
                  }
                  // Tab rows come after the home rows. If the movies tab fails, the TV tab is
                  // never fetched, but the home rows already collected are kept.
                  tabRows(movies, movieTitles, "movies");
                  tabRows(tvs, tvTitles, "tv");
                } catch (Throwable t) {
                  // offline-safe
                }
                MAIN.post(
                    new Runnable() {
                      public void run() {
                        // The lists are swapped in only when either one is non-empty, so an
                        // offline load keeps the earlier data.
                        if (!movies.isEmpty() || !tvs.isEmpty()) {
                          movieList = movies;
                          tvList = tvs;
                          loadedAt = System.currentTimeMillis();
                        }
                        loading = false;
                        if (then != null && !a.isFinishing()) then.run();
                      }
                    });
              }
            },
            "discover-cats")
        .start();
  }

  /**
   * Appends one tab's rows tagged with the tab name and skips empty titles. seen.add returning
   * false marks a case-insensitive duplicate, so "Drama" after a home row "drama" is dropped.
   */
  private static void tabRows(List<String[]> into, HashSet<String> seen, String tab)
      throws Exception {
    JSONArray rows = rows(get(base() + "discover.php?action=home&tab=" + tab));
    for (int i = 0; rows != null && i < rows.length(); i++) {
      JSONObject r = rows.optJSONObject(i);
      if (r == null) continue;
      String title = r.optString("title");
      if (title.isEmpty() || !seen.add(title.toLowerCase())) continue;
      into.add(new String[] {tab, r.optString("key"), title, r.toString()});
    }
  }

  /**
   * Returns the top-level "rows" array, or null for malformed JSON or a missing key; callers treat
   * null as no rows.
   */
  private static JSONArray rows(String json) {
    try {
      return new JSONObject(json).optJSONArray("rows");
    } catch (Throwable t) {
      return null;
    }
  }

  /**
   * Plain GET with a 15 s connect timeout and a 40 s read timeout. The body is read in 16 KB
   * chunks and decoded as UTF-8. An HTTP error status makes getInputStream throw, and the
   * exception propagates to the caller.
   */
  static String get(String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(40000);
    c.setRequestProperty("User-Agent", "IBO");
    try (InputStream in = c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
      byte[] buf = new byte[16384];
      int n;
      while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
      return bo.toString("UTF-8");
    } finally {
      c.disconnect();
    }
  }
}
