package com;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lanlano.buffer.Dimens;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;

// VPN connector for the OpenVPN stack (used by GlassVpnPicker / GlassVpnIndicator): the .ovpn text is parsed
// into a temporary VpnProfile and started through OpenVPN's own LaunchVPN -> OpenVPNService flow.
// Also serves as the click listener of Home's renew button (renewRow).
public class GlassVpn implements View.OnClickListener {
    // Matches a bare "auth-user-pass" line: the profile needs a username and password.
    // "<auth-user-pass>" (inline credentials block) does NOT match, so embedded configs are unaffected.
    static final java.util.regex.Pattern NEEDS_LOGIN = java.util.regex.Pattern.compile("(?m)^\\s*auth-user-pass\\s*$");
    public static void connect(Context c, String name, String ovpn, String username, String password) {
        sName = name;
        // Credentials are required only for a bare auth-user-pass line with no inline block
        // anywhere in the text.
        boolean needsCreds = ovpn != null && NEEDS_LOGIN.matcher(ovpn).find() && !ovpn.contains("<auth-user-pass>");
        // A username of only spaces or an empty password stops here, and the button stays idle.
        if (needsCreds && (username == null || username.trim().isEmpty() || password == null || password.isEmpty())) {
            sConnecting = false;
            Toast.makeText(c, "VPN: Authentication failed", Toast.LENGTH_SHORT).show();
            return;
        }
        // Starts the 30s grace window that status() and gaveUp() measure from.
        sConnecting = true;
        sConnectAt = System.currentTimeMillis();
        try {
            de.blinkt.openvpn.core.ConfigParser cp = new de.blinkt.openvpn.core.ConfigParser();
            cp.parseConfig(new java.io.StringReader(ovpn));
            VpnProfile vp = cp.convertProfile();
            vp.mName = name;
            if (needsCreds) vp.mUsername = username;
            if (needsCreds) vp.mPassword = password;
            // Registered so that LaunchVPN can resolve it by the UUID passed below.
            de.blinkt.openvpn.core.ProfileManager.setTemporaryProfile(c, vp);
            Intent intent = new Intent(c, de.blinkt.openvpn.LaunchVPN.class); // OpenVPN's own UP path
            intent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", vp.getUUIDString()); // profile to launch
            intent.putExtra("de.blinkt.openvpn.startReason", "Glass VPN");
            intent.setAction(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(intent); // fire-and-forget: the real connect signal is isConnected()
        } catch (Exception e) {
            // A parse or launch failure makes the button idle at once instead of waiting out the
            // grace window.
            sConnecting = false;
            Log.e("GlassVpn", e.toString());
        }
    }

    static long sConnectAt;

    /**
     * The connecting flag is cleared first, so status() shows idle even if the service call fails.
     */
    public static void disconnect(Context c) {
        sConnecting = false;
        sName = null; // drop the name so label() reverts to "VPN"
        try {
            Intent i = new Intent(c, OpenVPNService.class);
            i.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            c.startService(i);
        } catch (Exception ignored) {}
    }

    /**
     * Any error while listing networks counts as not connected.
     */
    public static boolean isConnected(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        try {
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    // Before API 29 the owner is unknown, so any VPN counts; from 29 on only our own does.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return true;                 // owner uid hidden pre-Q
                    if (nc.getOwnerUid() == android.os.Process.myUid()) return true;        // ours
                    // A VPN owned by another app is ignored.
                }
            }
        } catch (Exception ignored) {}
        return false;
    }

    // True when a VPN owned by another app is active (API 29+ only, where the owner uid is visible).
    public static boolean otherVpnActive(android.content.Context context) {
        android.net.ConnectivityManager connectivityManager = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Below API 29 the owner uid can't be read, so this always returns false there.
        if (connectivityManager == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return false;
        try {
            for (android.net.Network network : connectivityManager.getAllNetworks()) {
                android.net.NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                if (nc != null && nc.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)
                        && nc.getOwnerUid() != android.os.Process.myUid()) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    // Short label: the active tunnel name up to " - ", cut to 15 characters plus an ellipsis when longer
    // than 16; "VPN" when there is no name.
    static String sName;
    /**
     * Example: "Netherlands Amsterdam Fast" (26 chars) becomes "Netherlands Ams…", and "Spain 01 -
     * Madrid" becomes "Spain 01".
     */
    public static String label() {
        String n = sName == null ? "" : sName.trim();
        String lab = n.isEmpty() ? "VPN" : n;
        int d = lab.indexOf(" - ");
        if (d > 0) lab = lab.substring(0, d).trim();
        // A label of exactly 16 characters is kept whole. 17 or more become 15 plus the ellipsis,
        // so the result is never longer than 16.
        if (lab.length() > 16) lab = lab.substring(0, 15).trim() + "\u2026";
        return lab;
    }

    // Set by connect() until status() sees the tunnel up, the grace window expires or gaveUp() reports failure.
    static boolean sConnecting;

    // Button state (used by GlassVpnIndicator.run()):
    //   2 connected  -> isConnected()
    //   1 connecting -> a connect() within the last 30s with no failure reported yet
    //   0 idle       -> neither (incl. after the 30s grace window or when gaveUp() reports a failure)
    public static int status(Context c) {
        // Connected wins over any pending state and ends the connecting phase.
        if (isConnected(c)) {
            sConnecting = false;
            return 2;
        }
        if (sConnecting) {
            // Example: connect at t and poll at t+31s with no tunnel, and this returns 0.
            boolean fresh = System.currentTimeMillis() - sConnectAt < 30_000;
            if (fresh && !gaveUp(c)) return 1;
            // Once cleared, later polls return idle without reading the state file again.
            sConnecting = false; // timed out or failed -> idle
        }
        return 0;
    }

    // Reads the "PHASE|epochMs" line in files/glass_vpn_state; only a terminal phase (AUTH_FAILED, EXITING,
    // NOPROCESS) written since this connect counts as failure.
    static boolean gaveUp(Context c) {
        try {
            java.io.File f = new java.io.File(c.getFilesDir(), "glass_vpn_state");
            // A missing file, or one last written before this connect, can't report a failure for
            // it.
            if (!f.exists() || f.lastModified() < sConnectAt) return false;
            java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(f));
            String line = br.readLine(); br.close();
            if (line == null) return false;
            String[] p = line.split("\\|");
            // A line without a stamp gets 0, which is older than any connect time and is ignored.
            // A non-numeric stamp throws and counts as no failure.
            long stamp = p.length > 1 ? Long.parseLong(p[1]) : 0;
            if (stamp < sConnectAt) return false; // stale, from an earlier connect
            String phase = p[0];
            return phase.equals("AUTH_FAILED") || phase.equals("EXITING") || phase.equals("NOPROCESS");
        } catch (Exception ignored) {}
        return false;
    }

    // Home's expiry row: when aio_panel holds an "expiry_url", a renew button that opens that URL is placed
    // to the left of the date view; otherwise the date view is added as before.
    // ANY exception falls back to the original layout.
    public static void renewRow(android.app.Activity a, android.widget.LinearLayout container,
                                android.widget.TextView tv, android.widget.LinearLayout.LayoutParams tvLp) {
        try {
            android.content.SharedPreferences aio = a.getSharedPreferences("aio_panel", android.content.Context.MODE_PRIVATE);
            String url = aio.getString("expiry_url", "").trim();
            // Only a value starting with "http" counts as a URL. An empty or missing expiry_url
            // keeps the plain row.
            if (!url.startsWith("http")) { container.addView(tv, tvLp); return; } // no URL: plain row
            String label = aio.getString("expiry_btn", "Click to renew").trim();
            if (label.isEmpty()) label = "Click to renew";

            android.widget.LinearLayout row = new android.widget.LinearLayout(a);
            // Horizontal row aligned to the end: the button first, then the date view.
            row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.END);

            android.widget.TextView btn = new android.widget.TextView(a);
            btn.setText(label);
            btn.setGravity(android.view.Gravity.CENTER);
            btn.setTextColor(0xFFFFFFFF);
            btn.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16f);
            btn.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            btn.setFocusable(true);
            btn.setFocusableInTouchMode(true);
            btn.setClickable(true);
            int px22 = (int)Dimens.dp(a, 22f);
            btn.setPadding(px22, 0, px22, 0);

            android.graphics.drawable.GradientDrawable focused = new android.graphics.drawable.GradientDrawable();
            focused.setColor(0xFF16A34A);
            focused.setCornerRadius(Dimens.dp(a, 10f));
            android.graphics.drawable.GradientDrawable idle = new android.graphics.drawable.GradientDrawable();
            idle.setColor(0x33FFFFFF);    // translucent white pill "button"
            idle.setCornerRadius(Dimens.dp(a, 10f));
            android.graphics.drawable.StateListDrawable sld = new android.graphics.drawable.StateListDrawable();
            // StateListDrawable uses the first matching entry, so the empty catch-all must come
            // after the focused state or it would always win.
            sld.addState(new int[]{android.R.attr.state_focused}, focused);
            sld.addState(new int[]{}, idle);
            btn.setBackground(sld);

            android.widget.LinearLayout.LayoutParams btnLp = new android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, (int)Dimens.dp(a, 46f));
            btnLp.setMarginEnd((int)Dimens.dp(a, 12f));
            row.addView(btn, btnLp);

            // Inside the row the date view sits beside the button, so the row's 22dp top margin
            // takes the place of the view's own.
            tvLp.topMargin = 0;
            row.addView(tv, tvLp);

            // The URL is carried in the tag, and onClick reads it back from there.
            btn.setTag(url);
            btn.setOnClickListener(new GlassVpn());
            android.widget.LinearLayout.LayoutParams rowLp = new android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = (int)Dimens.dp(a, 22f);
            container.addView(row, rowLp);
        } catch (Throwable t) {
            // Never let the add-on take the panel down: fall back to the original in-place row.
            try {
                // If tv was already moved into the row before the failure, it is detached and
                // returned to container. If it is still in container, nothing changes.
                android.view.ViewParent p = tv.getParent();
                if (p != null) {
                    if (p == container) return;
                    ((android.view.ViewGroup) p).removeView(tv);
                }
                container.addView(tv, tvLp);
            } catch (Throwable ignored) {}
        }
    }

    // Renew button: opens the tagged URL externally, then clicks the date view next to it.
    @Override
    public void onClick(android.view.View v) {
        // After the link opens, child 1 of the row (the date view added after the button) gets its
        // own click as well.
        try {
            android.content.Intent it = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse((String) v.getTag()));
            it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            v.getContext().startActivity(it);
            ((android.view.ViewGroup) v.getParent()).getChildAt(1).performClick();
        } catch (Throwable t) {
            // If the link can't be opened, the date view's click is skipped too.
            android.widget.Toast.makeText(v.getContext(), "Unable to open the link", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    // Disconnects only when our VPN is up; never throws.
    public static void stopIfConnected(Context c) {
        try { if (isConnected(c)) disconnect(c); } catch (Throwable ignored) {}
    }
}
