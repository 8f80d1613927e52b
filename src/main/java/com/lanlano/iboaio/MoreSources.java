/*
 * Shows or hides a detail-page button according to the "more_sources" flag in the "aio_panel"
 * preferences, labels it and gives it a SourceClickListener, and moves D-pad focus along a fixed
 * row of button ids. onKey keeps one piece of shared static state, pendingKeyCode, so that the
 * key-up after a handled key-down is swallowed too. The remaining static helpers read fields by
 * reflection, walking the class chain but stopping before Object. They also tidy titles: cleanTitle
 * drops a short uppercase prefix, bracketed tags and 19xx/20xx years, and extractYear returns the
 * first such year.
 */
package com.lanlano.iboaio;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.lanlano.buffer.SourceClickListener;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The "More Sources" button on the movie and series pages, and D-pad / OK handling
 * for the row of detail buttons it sits in.
 */
public final class MoreSources {

    /** Shows the More Sources button (when enabled) on a movie page and wires its click. */
    public static void attachMovie(Activity act) {
        // Any exception here is swallowed, so the page is left as it was at the point of failure.
        try {
            View v = Aio.findNavView(act, "btn_more_sources");
            if (v != null) {
                // GONE rather than INVISIBLE, so the button takes no room in its row. The flag
                // defaults to false, so a missing preference hides it, and onKey then treats the
                // button as absent.
                v.setVisibility(act.getSharedPreferences("aio_panel", Context.MODE_PRIVATE).getBoolean("more_sources", false)
                        ? View.VISIBLE : View.GONE);
                View label = Aio.findNavView(act, "txt_more_sources");
                if (label instanceof TextView) ((TextView) label).setText("More Sources");
                // The listener is set even when the button is hidden. The movie page passes 3
                // here, where attachSeries passes 2.
                v.setOnClickListener(new SourceClickListener(act, 3));
            }
        } catch (Throwable t) { }
    }

    /** Shows the More Sources button (when enabled) on a series page and wires its click. */
    public static void attachSeries(Activity act) {
        try {
            View v = Aio.findNavView(act, "btn_more_sources");
            if (v != null) {
                v.setVisibility(act.getSharedPreferences("aio_panel", Context.MODE_PRIVATE).getBoolean("more_sources", false)
                        ? View.VISIBLE : View.GONE);
                View label = Aio.findNavView(act, "txt_more_sources");
                if (label instanceof TextView) ((TextView) label).setText("More Sources");
                // Identical to attachMovie apart from the 2 passed to the listener.
                v.setOnClickListener(new SourceClickListener(act, 2));
            }
        } catch (Throwable t) { }
    }

    /** Handle OK/D-pad keys for the detail buttons. True = consumed. */
    public static boolean onKey(Activity act, KeyEvent event) {
        try {
            int code = event.getKeyCode();
            // A key-up is consumed only when it matches the last key-down this method consumed.
            // The code is then cleared, so a later unrelated key-up passes through. Example: OK
            // down on the button sets pendingKeyCode to KEYCODE_DPAD_CENTER; the following OK up
            // returns true and resets it to 0.
            if (event.getAction() == KeyEvent.ACTION_UP && code == pendingKeyCode) { pendingKeyCode = 0; return true; }
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            View btn = Aio.findNavView(act, "btn_more_sources");
            // When the button is missing or not VISIBLE, every key is left to default handling,
            // including left/right moves between the other buttons.
            if (btn == null || btn.getVisibility() != View.VISIBLE) return false;
            View focus = act.getCurrentFocus();

            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
                if (focus == null) return false;
                boolean onBtn = focus == btn;
                // Focus may sit on a child of the button, so the parent chain is walked upward.
                // The walk stops as soon as the button is found or the root is passed.
                for (ViewParent p = focus.getParent(); !onBtn && p != null; p = p.getParent()) if (p == btn) onBtn = true;
                if (!onBtn) return false;
                // Only the initial key-down clicks; key-repeats and the matching key-up are swallowed.
                if (event.getRepeatCount() == 0) btn.performClick();
                // Set on every consumed down, repeats included, so the final key-up is swallowed
                // as well.
                pendingKeyCode = code;
                return true;
            }
            // Only left and right are remapped; up, down and all other keys return false.
            if (code != KeyEvent.KEYCODE_DPAD_LEFT && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;

            // idx stays -1 when focus is null or not inside any listed button. If focus lies
            // inside several, the last matching id in the array wins.
            int idx = -1;
            for (int i = 0; i < buttonIds.length; i++) {
                View v = Aio.findNavView(act, buttonIds[i]);
                if (v == null || focus == null) continue;
                if (focus == v) { idx = i; continue; }
                ViewParent p = focus.getParent();
                while (p != null) { if (p == v) { idx = i; break; } p = p.getParent(); }
            }
            if (idx < 0) return false;
            int step = code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1;
            // Walks right (+1) or left (-1) from the focused button, skipping buttons that are
            // missing, not VISIBLE or refuse focus. Example: from btn_play (0) with btn_trailer
            // hidden, right skips index 1 and focuses btn_more_sources (2).
            for (int j = idx + step; j >= 0 && j < buttonIds.length; j += step) {
                View next = Aio.findNavView(act, buttonIds[j]);
                if (next != null && next.getVisibility() == View.VISIBLE && next.requestFocus()) {
                    pendingKeyCode = code;
                    return true;
                }
            }
            // At either end of the row the key is not consumed, and pendingKeyCode keeps its
            // previous value.
            return false;
        } catch (Throwable t) { return false; }
    }

    // Detail buttons in left-to-right order.
    public static final String[] buttonIds = { "btn_play", "btn_trailer", "btn_more_sources", "btn_fav"  };

    // Key code whose key-up is still to be swallowed.
    public static int pendingKeyCode = 0;

    /** First non-null value of a field (up the class chain) whose type has the given simple name. */
    public static Object findFieldOfType(Object o, String typeName) {
        // Checks declared fields of any visibility in the class and each superclass, stopping
        // before Object. A field whose type has the matching simple name but holds null, or cannot
        // be read, is skipped and the search goes on.
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType().getSimpleName().equals(typeName)) {
                    try {
                        f.setAccessible(true);
                        Object v = f.get(o);
                        if (v != null) return v;
                    } catch (Throwable ignored) { }
                }
            }
        }
        // Reached when no matching field holds a non-null value.
        return null;
    }

    public static String firstNonEmpty(String... vals) {
        // Treats null, "", "0" and "null" as empty and returns the first other value untrimmed.
        // Example: firstNonEmpty(null, "0", "2019") gives "2019"; with no arguments it gives "".
        for (String v : vals) if (v != null && !v.isEmpty() && !v.equals("0") && !v.equals("null")) return v;
        return "";
    }

    public static Object getFieldValue(Object o, String name) {
        if (o == null) return null;
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            // The first class in the chain that declares the name wins, so a subclass field hides
            // a superclass field of the same name. A read failure is ignored and the search moves
            // to the superclass.
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); }
            catch (Throwable ignored) { }
        }
        return null;
    }

    public static String getFieldString(Object o, String name) {
        Object v = getFieldValue(o, name);
        // A missing field and a null value both give ""; any other value is converted with
        // toString and trimmed.
        return v == null ? "" : v.toString().trim();
    }

    /**
     * Strip a leading provider prefix ("EN - ", "EN| ", "US: "), bracketed tags
     * ("(4K HDR)", "[1080p]") and years from a title.
     */
    public static String cleanTitle(String title) {
        if (title == null) return "";
        // The steps run in order: prefix removed, brackets replaced by a space, years replaced by
        // a space, then whitespace collapsed. Example: "EN - Dune (4K HDR) 2021" becomes "Dune".
        // The prefix needs whitespace after its separator, so "US:Foo" keeps its prefix.
        return title.replaceAll("^\\s*[A-Z]{2,3}\\s*[-|:]\\s+", "")
                .replaceAll("[\\[(][^\\])]*[\\])]", " ")
                .replaceAll("\\b(19|20)\\d{2}\\b", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    public static String extractYear(String text) {
        if (text == null) return "";
        // Matches only four-digit numbers starting 19 or 20 with a word boundary on both sides.
        // "1999" in "Matrix 1999" matches, but "19995" does not; no match gives "".
        Matcher yearMatcher = Pattern.compile("\\b(19|20)\\d{2}\\b").matcher(text);
        return yearMatcher.find() ? yearMatcher.group() : "";
    }

    /** Trimmed text of the named view, or "" when it is not a TextView. */
    public static String getViewText(Activity act, String viewId) {
        View v = Aio.findNavView(act, viewId);
        return (v instanceof TextView) ? ((TextView) v).getText().toString().trim() : "";
    }


    /**
     * Static helpers only; the class is never instantiated.
     */
    private MoreSources() { }
}
