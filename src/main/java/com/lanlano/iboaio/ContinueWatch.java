package com.lanlano.iboaio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanlano.buffer.Initializer;
import com.lanlano.buffer.UiHelper;
import com.lanlano.discover.DetailsActivity;
import com.lanlano.discover.DiscoverActivity;
import com.lanlano.discover.PlayerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Continue Watching on Discover. The player keeps each title's position in "discover_resume"
 * (under the key it was started with) and drops it when the title is finished; beside those
 * positions this keeps, per Discover item, "cw|" + item key -> {"item", "key", "label", "at"}.
 * A title shows in the row while its position is saved.
 */
public final class ContinueWatch {
    static final String PREFS = "discover_resume";
    static final String PREFIX = "cw|";
    // The item of the details screen that started the player last: the title being played.
    static JSONObject lastDetails;
    // What the Discover rows were last built from, so a return after playing rebuilds them.
    static String shownState;

    private ContinueWatch() {
    }

    /** The rows with a "Continue Watching" row in front (not in search results); Movies and TV Shows keep their own type. */
    public static JSONArray rows(Activity a, JSONArray rows, boolean search, String tab) {
        if (search) return rows;
        List<JSONObject> entries = entries(a);
        shownState = state(entries);
        String want = tab.equals("movies") ? "movie" : (tab.equals("tv") ? "tv" : "");
        JSONArray items = new JSONArray();
        for (JSONObject entry : entries) {
            JSONObject item = entry.optJSONObject("item");
            if (want.isEmpty() || want.equals(item.optString("type", "movie"))) items.put(item);
        }
        if (items.length() == 0) return rows;
        JSONArray out = new JSONArray();
        try {
            out.put(new JSONObject().put("title", "Continue Watching").put("key", "continue").put("items", items));
        } catch (Exception ignored) {
        }
        for (int i = 0; i < rows.length(); i++) out.put(rows.opt(i));
        return out;
    }

    /** A Continue Watching card shows where playback stopped. */
    public static void card(Activity a, FrameLayout card, JSONObject item) {
        long position = item.optLong("resume", 0);
        if (position <= 0) return;
        String label = item.optString("resume_label", "");
        TextView badge = UiHelper.createTextView(a, 12, Color.WHITE, true);
        badge.setText((label.isEmpty() ? "\u25b6 " : label + "  ") + PlayerActivity.formatTime(position));
        badge.setGravity(Gravity.CENTER);
        badge.setBackgroundColor(0xCC0D1015);
        int pad = UiHelper.dpToPx(a, 4);
        badge.setPadding(pad, pad, pad, pad);
        card.addView(badge, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Back on Discover: rebuild its rows when something was played or finished meanwhile. */
    public static void resumed(DiscoverActivity a) {
        if (shownState != null && !shownState.equals(state(entries(a)))) a.lastSyncVersion = -1;
    }

    /** A details screen opens or starts the player: remember its item for that player. */
    public static void details(DetailsActivity a) {
        try {
            JSONObject item = new JSONObject(a.getIntent().getStringExtra("item"));
            item.remove("resume");
            item.remove("resume_label");
            lastDetails = item;
        } catch (Exception ignored) {
        }
    }

    /** The player starts: the title joins Continue Watching (newest first) under its resume key. */
    public static void player(PlayerActivity p) {
        String key = p.getIntent().getStringExtra("key");
        if (key == null || key.isEmpty()) return;
        try {
            JSONObject item = lastDetails;
            if (item == null) {
                item = new JSONObject().put("title", p.getIntent().getStringExtra("title"))
                        .put("type", "series".equals(p.getIntent().getStringExtra("type")) ? "tv" : "movie");
            }
            int season = p.getIntent().getIntExtra("season", 0);
            String label = season > 0 ? "S" + season + " E" + p.getIntent().getIntExtra("episode", 0) : "";
            JSONObject entry = new JSONObject().put("item", item).put("key", key).put("label", label)
                    .put("at", System.currentTimeMillis());
            p.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(PREFIX + Initializer.keyOf(item), entry.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Entries whose position is still saved, newest first, each item carrying "resume" (ms) and
     * "resume_label". Entries of finished titles are removed.
     */
    static List<JSONObject> entries(Context c) {
        SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Map<String, ?> all = sp.getAll();
        List<JSONObject> out = new ArrayList<>();
        SharedPreferences.Editor stale = sp.edit();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            if (!e.getKey().startsWith(PREFIX) || !(e.getValue() instanceof String)) continue;
            try {
                JSONObject entry = new JSONObject((String) e.getValue());
                Object position = all.get(entry.optString("key"));
                if (!(position instanceof Long) || (Long) position <= 30000L) {
                    stale.remove(e.getKey());
                    continue;
                }
                JSONObject item = new JSONObject(entry.getJSONObject("item").toString());
                item.put("resume", position).put("resume_label", entry.optString("label"));
                entry.put("item", item);
                out.add(entry);
            } catch (Exception ignored) {
            }
        }
        stale.apply();
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject x, JSONObject y) {
                return Long.compare(y.optLong("at"), x.optLong("at"));
            }
        });
        return out;
    }

    static String state(List<JSONObject> entries) {
        StringBuilder s = new StringBuilder();
        for (JSONObject entry : entries) s.append(entry.optString("key")).append('=').append(entry.optJSONObject("item").optLong("resume")).append(';');
        return s.toString();
    }
}
