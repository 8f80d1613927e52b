/*
 * Loads the panel's VPN list and lets the user pick one from a searchable dialog. showPicker runs
 * a new instance on a background thread, where run() calls loadData. loadData fetches and parses
 * vpns.php into a name list with "Disconnect VPN" first and a name-to-{ovpn, username, password}
 * map, sets mLoaded and reposts the same object to the UI thread. There, run() builds the dialog.
 * Typing filters the adapter. A click on a row closes the dialog and hands the chosen name to
 * GlassVpn.connect or GlassVpn.disconnect.
 */
package com;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanlano.iboaio.VpnAuth;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Shows a searchable list of the panel's VPNs (from the panel's vpns.php), with
// "Disconnect VPN" pinned at the top. Selecting one delegates to GlassVpn.connect/disconnect.
public class GlassVpnPicker implements Runnable, TextWatcher, View.OnClickListener
{
    AlertDialog mDialog;
    Activity mActivity;
    ArrayAdapter mAdapter;
    ArrayList mNames;
    HashMap mByName;
    /**
     * Decides which phase run() performs. It is set even when the fetch fails, so the UI step
     * still runs and can report the failure.
     */
    boolean mLoaded;
    // In-memory cache of the last fetched list, used when a later fetch fails.
    // Process-static -> lives for the app run only, never written to disk.
    static ArrayList sNames;
    static HashMap sByName;

    public GlassVpnPicker(Activity activity) { mActivity = activity; }

    // { ovpn, username, password } from a vpns.php entry; missing fields become "".
    private static String[] entryArray(JSONObject e) {
        // Index order matters: onClick passes elements 0, 1 and 2 to GlassVpn.connect as ovpn,
        // username and password.
        return new String[] { e.optString("ovpn", ""), e.optString("username", ""), e.optString("password", "") };
    }

    /**
     * Reads the whole response into memory in 4096-byte chunks and decodes it as UTF-8.
     */
    private static String httpGet(String url) {
        java.net.HttpURLConnection c = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            // 15s connect and read timeouts. Any failure, including an error status from
            // getInputStream, disconnects and propagates unchecked to loadData.
            c.setConnectTimeout(15000); c.setReadTimeout(15000); c.setRequestMethod("GET");
            java.io.InputStream in = c.getInputStream();
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) != -1) bo.write(b, 0, n);
            in.close(); c.disconnect();
            return bo.toString("UTF-8");
        } catch (Throwable t) { if (c != null) c.disconnect(); throw rethrow(t); }
    }

    private void loadData() {
        try {
            String epn = PanelUrl._panelUrl + "vpns.php";
            String sig = VpnAuth.url(mActivity, epn);
            String json = httpGet(sig);
            JSONObject root = new JSONObject(json);
            // A response without a top-level "vpns" array throws JSONException, which goes to the
            // fallback below.
            JSONArray vpns = root.getJSONArray("vpns");
            ArrayList nl = new ArrayList();
            nl.add("Disconnect VPN");
            HashMap ht = new HashMap();
            int count = vpns.length();
            for (int i = 0; i < count; i++) {
                JSONObject e = vpns.getJSONObject(i);
                String n = e.optString("name", "");
                String[] m = entryArray(e);
                // Duplicate names both show in the list, but the map keeps only the last entry, so
                // either row connects that entry. An entry without a name is listed as an empty
                // row under the key "".
                nl.add(n);
                ht.put(n, m);
            }
            // The fields are assigned only after the whole array has parsed, so a parse error
            // part-way never leaves a half-built list.
            mNames = nl; mByName = ht;
            sNames = nl; sByName = ht; // cache for next open
        } catch (Exception e) {
            Log.e("GlassVpn", e.toString());
            // Fetch failed — fall back to the cached list if we have one.
            if (sNames != null) { mNames = sNames; mByName = sByName; }
        }
        mLoaded = true;
        // Reposts this object to the UI thread. Because mLoaded is now true, run() goes on to
        // showDialog.
        mActivity.runOnUiThread(this);
    }

    private void showDialog() {
        Activity a = mActivity;
        // The screen may have been left while the list was loading.
        if (a.isFinishing() || a.isDestroyed()) return;
        if (mNames == null) { Toast.makeText(a, "Could not load VPN list", Toast.LENGTH_LONG).show(); return; }
        LinearLayout ll = new LinearLayout(a);
        ll.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, not dp, so on screen they scale with display
        // density.
        ll.setPadding(32, 32, 32, 32);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFF1A1A24);
        gd.setCornerRadius(28f);
        ll.setBackground(gd);
        TextView title = new TextView(a);
        title.setText("Select VPN");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 0, 0, 24);
        ll.addView(title);
        EditText search = new EditText(a);
        search.setHint("Search");
        search.setSingleLine(true);
        search.setTextColor(0xFFFFFFFF);
        search.setHintTextColor(0xFFAAAAAA);
        search.setTextSize(18);
        ll.addView(search, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        search.addTextChangedListener(this);
        DisplayMetrics m = a.getResources().getDisplayMetrics();
        // The list takes 60% of the screen height, for example 648 px on a 1080 px tall display.
        int h = m.heightPixels * 6 / 10;
        ListView lv = new ListView(a);
        lv.setItemsCanFocus(true);
        ll.addView(lv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
        // The adapter receives this picker. onClick then treats the clicked TextView's text as the
        // VPN name.
        mAdapter = new GlassVpnAdapter(a, mNames, this);
        lv.setAdapter(mAdapter);
        mDialog = new AlertDialog.Builder(a)
            .setView(ll)
            .create();
        Window w = mDialog.getWindow();
        // A transparent window lets the rounded dark background of ll show without the default
        // dialog frame.
        if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.show();
        // Focus starts on the list so remote D-pad navigation works right away.
        lv.requestFocus();
    }

    public static void showPicker(Activity a) {
        // The network fetch has to stay off the main thread. Each open starts a new thread and
        // fetches the list again.
        new Thread(new GlassVpnPicker(a)).start();
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mAdapter == null) return;
        // mAdapter is null until the dialog exists. ArrayAdapter filtering then runs
        // asynchronously against the search text.
        mAdapter.getFilter().filter(s);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onClick(View v) {
        if (!(v instanceof TextView)) return;
        String n = ((TextView) v).getText().toString();
        if (mDialog != null) mDialog.dismiss();
        Activity a = mActivity;
        // The reserved label is checked first, so a panel entry named "Disconnect VPN" would
        // disconnect instead of connecting.
        if ("Disconnect VPN".equals(n)) {
            GlassVpn.disconnect(a);
        } else {
            String[] ov = (String[]) mByName.get(n);
            // A name with no map entry is ignored without a message.
            if (ov != null) GlassVpn.connect(a, n, ov[0], ov[1], ov[2]);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void run() {
        if (mLoaded) showDialog();
        else loadData();
    }

    // Rethrows any Throwable unchecked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of type erasure the cast does nothing at runtime, so checked exceptions escape
        // undeclared. The method never returns, and the declared return type only lets callers
        // write "throw rethrow(t)".
        throw (T) thrown;
    }
}
