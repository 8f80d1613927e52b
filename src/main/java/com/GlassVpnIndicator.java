package com;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ttvplus.tv.R;

// Home-screen VPN pill: idle background by default, green while connected. State is polled every 2s
// through GlassVpn.status(). Tapping the pill opens the picker.
public class GlassVpnIndicator implements Runnable, android.view.View.OnClickListener {
    /**
     * Both background ids come from getIdentifier and are 0 when the drawable doesn't exist.
     */
    TextView mView; Activity mActivity; int mBgIdle, mBgGreen;

    @Override
    public void onClick(android.view.View v) {
        GlassVpnPicker.showPicker(mActivity);
    }

    public static void attach(final Activity a) {
        // The fixed id makes repeat calls on the same activity do nothing, so only one pill and
        // one polling loop run.
        if (a.findViewById(R.id.ly_vpn) != null) return; // already attached
        TextView t = new TextView(a);
        t.setId(R.id.ly_vpn);
        t.setText("VPN");
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(10);
        t.setGravity(Gravity.CENTER);
        float d = a.getResources().getDisplayMetrics().density;
        int ph = (int) (10 * d), pv = (int) (4 * d);
        t.setPadding(ph, pv, ph, pv);
        t.setFocusable(true);
        t.setClickable(true);
        GlassVpnIndicator badge = new GlassVpnIndicator();
        badge.mActivity = a;
        badge.mView = t;
        t.setOnClickListener(badge);
        int bgIdle = a.getResources().getIdentifier("home_tile_rounded_bg", "drawable", a.getPackageName());
        t.setBackgroundResource(bgIdle);
        badge.mBgIdle = bgIdle;
        badge.mBgGreen = a.getResources().getIdentifier("glass_vpn_connected_bg", "drawable", a.getPackageName());

        // Optional VPN icon (@drawable/vpn) at the pill's start edge, 13dp square.
        int vpnIconId = a.getResources().getIdentifier("vpn", "drawable", a.getPackageName());
        if (vpnIconId != 0) {
            android.graphics.drawable.Drawable vpnIcon = a.getDrawable(vpnIconId);
            if (vpnIcon != null) {
                int px = (int) (13 * d);
                vpnIcon.setBounds(0, 0, px, px);
                t.setCompoundDrawablesRelative(vpnIcon, null, null, null);
                t.setCompoundDrawablePadding((int) (6 * d));
            }
        }

        // Put the pill first in weather_temp's parent row; if that row isn't found, fall back to a
        // top-end overlay on the content view.
        int weatherTempId = a.getResources().getIdentifier("weather_temp", "id", a.getPackageName());
        View wt = (weatherTempId != 0) ? a.findViewById(weatherTempId) : null;
        if (wt != null && (wt.getParent() instanceof android.view.ViewGroup)) {
            android.view.ViewGroup header = (android.view.ViewGroup) wt.getParent();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd((int) (6 * d));
            lp.gravity = Gravity.CENTER_VERTICAL;
            t.setLayoutParams(lp);
            // Index 0 places the pill before every existing child of the header.
            header.addView(t, 0);
        } else {
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            flp.gravity = Gravity.TOP | Gravity.END;
            int m = (int) (16 * d);
            flp.setMargins(m, m, m, m);
            // Fallback: the pill floats over the content at the top end with 16dp margins.
            a.addContentView(t, flp);
        }

        // Focus wiring: UP from ly_live and DOWN from the pill both go to btn_watch.
        int lyLiveId = a.getResources().getIdentifier("ly_live", "id", a.getPackageName());
        if (lyLiveId != 0) {
            View ly = a.findViewById(lyLiveId);
            if (ly != null) {
                ly.setNextFocusUpId(R.id.btn_watch);
                t.setNextFocusDownId(R.id.btn_watch); // down lands on WATCH, not Live
            }
        }

        // Posting through the view delays the first poll until the view is attached. Called
        // directly, run() would stop at the attach check.
        t.post(badge); // first run after the view is actually in the window
    }

    @Override
    public void run() {
        // Stop polling once the view is detached (the activity is gone).
        TextView t = mView;
        // Returning without rescheduling ends the loop, so a finished activity is not polled.
        if (!t.isAttachedToWindow()) return;
        // Runs on the UI thread. While connecting, it may also read the small state file.
        int s = GlassVpn.status(mActivity);
        // green only when actually CONNECTED (status()==2); clears automatically on disconnect
        t.setBackgroundResource(s == 2 ? mBgGreen : mBgIdle);
        // Tunnel name when connected, "Connecting..." while connecting, otherwise "VPN".
        if (s == 2) t.setText(GlassVpn.label());
        else if (s == 1) t.setText("Connecting...");
        else t.setText("VPN");
        // Each tick schedules the next, giving a 2s cadence while the view stays attached.
        t.postDelayed(this, 2000);
    }
}
