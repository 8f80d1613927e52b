package com.lanlano.iboaio.guide;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanlano.buffer.DialogClickListener;

/**
 * Live-TV screen style: "guide" (TV Guide) or "classic" (the original single-list
 * screen). Resolution order:
 *
 *   1. per-user override  — aio_panel.live_style_user  ("", "guide", "classic")
 *   2. otherwise the panel default — aio_panel.live_style_panel ("guide" = TV Guide)
 *
 * The user override takes priority. Everything defaults to the TV-Guide screen.
 */
public final class LiveStyle {
    private LiveStyle() {}

    /** True when the TV Guide screen should be used for the current user. */
    public static boolean isGuideStyle(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("aio_panel", Context.MODE_PRIVATE);
        String user = sp.getString("live_style_user", "");
        if (!"guide".equals(user) && !"classic".equals(user)) {
            String panel = sp.getString("live_style_panel", "guide");   // default TV Guide
            user = "classic".equals(panel) ? "classic" : "guide";
        }
        return "guide".equals(user);
    }

    /** Let the user choose the layout between TV Guide and classic. */
    public static void show(final android.app.Activity host) {
        final String[] items = {"TV Guide (TiviMate style)", "IBO Glass original"};
        boolean guide = isGuideStyle(host);
        new android.app.AlertDialog.Builder(host, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Live TV style")
                .setSingleChoiceItems(items, guide ? 0 : 1, new DialogClickListener(host, items, 1))
                .setNegativeButton("Cancel", null)
                .show();
    }
}
