package com.lanlano.iboaio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import com.PanelUrl;
import com.lanlano.buffer.ActivityTracker;
import com.lanlano.buffer.Task;

import org.json.JSONObject;

import java.util.Locale;

import device.MacProvider;
import store.PreferenceStore;

/**
 * The add-on's hub: the main-thread handler, the panel's base URL and settings, the device MAC,
 * and lookups into the host's screens.
 */
public final class Aio {
    private Aio() {
    }

    /** The one main-thread handler of the add-on (UiHelper.MAIN). */
    public static final Handler mainHandler = com.lanlano.buffer.UiHelper.MAIN;

    /**
     * Panel settings a heartbeat reply may carry, stored in the "aio_panel" preferences:
     * key, type ("bool" or "string").
     */
    public static final String[][] panels = {
            {"more_sources", "bool"}, {"discover_nav_title", "string"}, {"live_style_panel", "string"},
            {"expiry_url", "string"}, {"expiry_btn", "string"}};

    /** The panel URL, always ending in '/'; "" when none is set. */
    public static String baseUrl() {
        String p = PanelUrl._panelUrl == null ? "" : PanelUrl._panelUrl.trim();
        if (p.isEmpty() || p.endsWith("/")) return p;
        return p + "/";
    }

    /**
     * The device MAC the panel knows: the one the host reports (MacProvider), else the one the
     * host stored at login; upper case, "" when there is none.
     */
    public static String macAddress(Context ctx) {
        String mac = null;
        try {
            mac = new MacProvider(ctx).readMac();
        } catch (Throwable ignored) {
        }
        try {
            if (mac == null || mac.trim().isEmpty()) mac = new PreferenceStore(ctx).getMacAddress();
        } catch (Throwable ignored) {
        }
        return mac == null ? "" : mac.trim().toUpperCase(Locale.US);
    }

    /** A view of the host's screen by its id name, or null. */
    public static View findNavView(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }

    /**
     * Stores the panel settings of a heartbeat reply in the "aio_panel" preferences and shows its
     * message ("message_title", "message") once on the current screen; a stored expiry_url puts
     * the renew button beside OK.
     */
    public static void applyHeartbeat(Context ctx, JSONObject reply) {
        SharedPreferences sp = ctx.getSharedPreferences("aio_panel", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        for (String[] setting : panels) {
            if (!reply.has(setting[0])) continue;
            if ("bool".equals(setting[1])) {
                String v = String.valueOf(reply.opt(setting[0]));
                ed.putBoolean(setting[0], "true".equalsIgnoreCase(v) || "1".equals(v));
            } else {
                ed.putString(setting[0], reply.optString(setting[0], ""));
            }
        }
        String title = reply.optString("message_title", "").trim();
        String text = reply.optString("message", "").trim();
        String seen = title + "|" + text;
        boolean show = !text.isEmpty() && !seen.equals(sp.getString("msg_seen", ""));
        Activity a = ActivityTracker.instance == null ? null : ActivityTracker.instance.currentActivity;
        // Marked as seen only when there is a screen to show it on.
        if (show && a != null) ed.putString("msg_seen", seen);
        ed.commit();
        if (show && a != null) mainHandler.post(new Task(a, title.isEmpty() ? "Notice" : title, (Object) text, 0));
    }
}
