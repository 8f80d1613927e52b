/*
 * Lets a phone edit the TV's Live TV category order, hidden and locked sets, and parental PIN
 * through the panel server. start posts the current categories and state to the panel's open
 * action, turns the returned token into a QR link and begins polling. pollTask fires every two
 * seconds on the main handler and makes one request on a worker thread; when a newer version
 * arrives, apply is posted to the main thread. apply writes that state into the "PREF" preferences
 * and the category stores. token, version and alive are shared between the main thread and the
 * workers, and onPause/onResume stop and restart the polling.
 */
package com.lanlano.iboaio;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.PanelUrl;
import com.fenvozo.livestore.models.AppInfoModel;
import com.fenvozo.livestore.models.CategoryModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import categories.HiddenCategories;

import org.json.JSONArray;
import org.json.JSONObject;

import store.PreferenceStore;

/**
 * Manage Live TV categories from a phone. The TV shows a QR code with a link on the panel,
 * polls the panel for the state saved on the phone, and applies the order, hidden and
 * locked categories and an optional new parental PIN.
 */
public final class PhoneCtlActivity extends Activity {

    private SharedPreferences prefs;
    /**
     * mac identifies the device in both requests. base is the panel URL and always ends in "/"
     * once onCreate has run.
     */
    private String mac, base;

    /**
     * Created in onCreate. status and retry are changed only inside runnables posted to the main
     * thread.
     */
    private ImageView qr; private TextView status, retry;
    private final Handler main = new Handler(Looper.getMainLooper());

    // Polling is scheduled on the main handler; each beat makes one request on a worker thread.
    private volatile String token;
    /**
     * The last version applied, sent as v on each poll. Only a reply with a higher v is applied,
     * and start resets it to 0.
     */
    private volatile int version;
    /**
     * Set in onResume and cleared in onPause; pollTask does nothing while it is false.
     */
    private volatile boolean alive;

    private static final int ACCENT = 0xFF8B5CF6;

    /** True unless the app info switches phone control off with "0". */
    public static boolean enabled(Context c) {
        // A missing app info, or any failure reading it, leaves the feature on; only the exact
        // string "0" turns it off.
        try { AppInfoModel a = new PreferenceStore(c).getAppInfo(); return a == null || !"0".equals(a.getPhone_control()); }
        catch (Throwable t) { return true; }
    }

    /** Opens this screen. */
    public static void open(Activity from) {
        // Any failure to start the activity is ignored.
        try { from.startActivity(new Intent(from, PhoneCtlActivity.class)); } catch (Throwable ignored) { }
    }

    // ---- UI ---------------------------------------------------------------------------------

    private int dp(float v) {
        // Converts dp to pixels for the current display and truncates the result. Example: dp(10)
        // at density 2.0 gives 20.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private TextView text(String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(this);
        tv.setText(s); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    private GradientDrawable round(int color, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color); g.setCornerRadius(dp(10));
        // A stroke colour of 0 means no border; any other value draws a 1 dp border in that
        // colour.
        if (stroke != 0) g.setStroke(dp(1), stroke);
        return g;
    }

    private TextView button(String label) {
        TextView b = text(label, 16, Color.WHITE, false);
        b.setPadding(dp(22), dp(10), dp(22), dp(10)); b.setFocusable(true); b.setClickable(true);
        b.setGravity(Gravity.CENTER);
        StateListDrawable d = new StateListDrawable();
        // State order matters: focused and pressed are matched before the empty catch-all state,
        // so a focused button shows the accent fill.
        d.addState(new int[]{android.R.attr.state_focused}, round(ACCENT, 0));
        d.addState(new int[]{android.R.attr.state_pressed}, round(ACCENT, 0));
        d.addState(new int[]{}, round(0xFF1E1B2E, 0xFF34304A));
        b.setBackground(d);
        return b;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on while this activity is visible, so a display timeout cannot pause
        // it and stop polling.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences("PREF", MODE_PRIVATE);

        // TVs get the QR beside the guide; small non-TV screens stack them vertically.
        boolean tv = false;
        // A failing feature or service lookup leaves tv false.
        try {
            tv = getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
                    || ((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType()
                    == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Throwable ignored) { }
        // Example: a phone with smallestScreenWidthDp 411 and no leanback feature stacks the QR
        // above the guide, while a 720 dp tablet places them side by side.
        boolean phoneSize = !tv && getResources().getConfiguration().smallestScreenWidthDp < 600;
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(phoneSize ? android.widget.LinearLayout.VERTICAL : android.widget.LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF0B0A12);
        root.setPadding(dp(32), dp(24), dp(32), dp(24));

        // QR on a white padded box.
        android.widget.LinearLayout qrBox = new android.widget.LinearLayout(this);
        qrBox.setGravity(Gravity.CENTER);
        qrBox.setBackground(round(Color.WHITE, 0));
        qrBox.setPadding(dp(14), dp(14), dp(14), dp(14));
        qr = new ImageView(this);
        // The QR side is 220 dp when stacked and 260 dp when side by side.
        int qrSide = dp(phoneSize ? 220 : 260);
        qrBox.addView(qr, new android.widget.LinearLayout.LayoutParams(qrSide, qrSide));
        root.addView(qrBox, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        // Guide column.
        android.widget.LinearLayout col = new android.widget.LinearLayout(this);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Side by side, the column gets width 0 with weight 1 and fills what the QR box leaves.
        // When stacked, it spans the full width.
        LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(
                phoneSize ? ViewGroup.LayoutParams.MATCH_PARENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT, phoneSize ? 0f : 1f);
        if (phoneSize) colLp.topMargin = dp(20); else colLp.leftMargin = dp(36);
        col.addView(text("Manage from phone", 26, Color.WHITE, true));
        TextView guide = text("1.  Scan the QR code with your phone's camera.\n"
                + "2.  Sort, hide or lock your Live TV categories, or set a new parental PIN.\n"
                + "3.  Press Save on the phone. The TV changes in a few seconds.\n\n"
                + "Keep this screen open while you use the phone.",
                16, 0xFFCFCBE0, false);
        guide.setLineSpacing(dp(4), 1f);
        android.widget.LinearLayout.LayoutParams gLp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        gLp.topMargin = dp(14);
        col.addView(guide, gLp);
        status = text("Getting the QR code…", 16, 0xFFC4B5FD, true);
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sLp.topMargin = dp(18);
        col.addView(status, sLp);
        android.widget.LinearLayout btnRow = new android.widget.LinearLayout(this);
        btnRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        retry = button("Try again"); retry.setVisibility(View.GONE);
        // Retry reruns start, which requests a fresh token and QR.
        retry.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { start(); } });
        TextView done = button("Done");
        done.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
        btnRow.addView(done);
        LinearLayout.LayoutParams rLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rLp.leftMargin = dp(12);
        btnRow.addView(retry, rLp);
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bLp.topMargin = dp(22);
        col.addView(btnRow, bLp);
        root.addView(col, colLp);
        setContentView(root);
        // Remote focus starts on Done; setStatus moves it to retry on errors.
        done.requestFocus();

        // With no panel URL, base becomes "/". The request URLs are then not absolute, so http
        // fails and the retry message is shown.
        base = (PanelUrl._panelUrl == null) ? "" : PanelUrl._panelUrl.trim();
        // The trailing slash lets "api/..." and "phone.php" be appended directly.
        if (!base.endsWith("/")) base = base + "/";
        // Without a stored MAC, mac is "" and is still sent.
        try { mac = new PreferenceStore(this).getMacAddress(); } catch (Throwable t) { mac = ""; }
        start();
    }

    @Override protected void onResume() {
        super.onResume();
        alive = true;
        // Polling resumes only once a token exists; before that, start's worker calls poll itself.
        if (token != null) poll();
    }

    @Override protected void onPause() {
        super.onPause();
        alive = false;
        // Drops any queued beat. A request already running still finishes, but the beat it
        // schedules returns at once while alive is false.
        main.removeCallbacks(pollTask);
    }

    private void setStatus(final String s, final boolean error) {
        // Posted to the main thread because workers call this too.
        main.post(new Runnable() { public void run() {
            status.setText(s);
            status.setTextColor(error ? 0xFFFCA5A5 : 0xFFC4B5FD);
            retry.setVisibility(error ? View.VISIBLE : View.GONE);
            // Put the remote's focus on the retry button.
            if (error) retry.requestFocus();
        }});
    }

    // ---- open + QR --------------------------------------------------------------------------

    private void start() {
        // Clearing token first stops any queued beat, and makes an in-flight reply be dropped,
        // because the reply is applied only while its token equals the current one.
        token = null; version = 0;
        setStatus("Getting the QR code…", false);
        final JSONObject body = new JSONObject();
        try {
            List cats = new PreferenceStore(this).getLiveCategories();
            JSONArray categories = new JSONArray();
            JSONArray order = new JSONArray();
            if (cats != null) for (Object o : cats) {
                // Fixed rows and non-category entries are left out.
                if (CatOrder.fixed(o) || !(o instanceof CategoryModel)) continue;
                String id = ((CategoryModel) o).getId(), name = ((CategoryModel) o).getName();
                // Rows without an id, or without a non-blank name, are skipped. Names are trimmed,
                // and the same trimmed names form the initial order.
                if (id == null || name == null || name.trim().isEmpty()) continue;
                categories.put(new JSONObject().put("id", id).put("name", name.trim()));
                order.put(name.trim());
            }
            String uid = prefs.getString("user_id", "");
            // The hidden list is stored under a key suffixed with user_id.
            JSONArray hidden = new JSONArray(CatLock.jsonList(prefs.getString("invisible_live_categories" + uid, "")));
            JSONArray locked = new JSONArray(new ArrayList<>(CatLock.names(prefs)));
            body.put("mac", mac).put("cats", categories)
                    .put("state", new JSONObject().put("order", order).put("hidden", hidden).put("locked", locked));
        } catch (Throwable t) {
            // Any failure while reading the stored state or building the JSON shows an error here,
            // and no request is made.
            setStatus("Open a playlist first, then try again.", true);
            return;
        }
        // Network work runs off the main thread; every UI change goes through setStatus or
        // main.post.
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject r = http(base + "api/device/phone.php?act=open", body);
                // A null reply (network or parse failure) or a missing token ends in the retry
                // message below.
                String tk = (r != null) ? r.optString("token", null) : null;
                // An "off" error is shown as plain status rather than an error, so no retry button
                // appears.
                if (r != null && "off".equals(r.optString("error"))) {
                    setStatus("This option is turned off.", false); return;
                }
                if (tk == null || tk.isEmpty()) {
                    setStatus("Could not reach the service. Check the internet and try again.", true); return;
                }
                final Bitmap bmp = QrCode.of(link(tk)).bitmap(8);
                // token is set only after the QR bitmap is built. If building it fails, token
                // stays null and the retry message is shown.
                token = tk;
                main.post(new Runnable() { public void run() { qr.setImageBitmap(bmp); } });
                setStatus("Waiting for your phone…", false);
                poll();
            } catch (Throwable t) {
                setStatus("Could not reach the service. Check the internet and try again.", true);
            }
        }}).start();
    }

    /** The link the QR carries: the phone URL, else the QR login URL, else the panel's phone page. */
    private String link(String tk) {
        String target = null;
        try {
            AppInfoModel a = new PreferenceStore(this).getAppInfo();
            if (a != null) {
                target = a.getPhone_url();
                // phone_url is used only when it looks like an http(s) URL with no spaces.
                // Otherwise qr_login_url is tried and must pass the same check.
                if (target == null || !target.trim().matches("(?i)https?://\\S+")) target = a.getQr_login_url();
            }
        } catch (Throwable ignored) { }
        if (target != null && target.trim().matches("(?i)https?://\\S+")) {
            target = target.trim();
            // Adds the token as the phone query parameter, using "&" when the target already
            // contains "?" and "?" otherwise.
            return target + (target.indexOf('?') < 0 ? "?" : "&") + "phone=" + tk;
        }
        // Used when neither app URL passes the check.
        return base + "phone.php?phone=" + tk;
    }

    // ---- poll --------------------------------------------------------------------------------

    private void poll() {
        // Removing first keeps at most one beat queued, even when poll is called from several
        // threads.
        main.removeCallbacks(pollTask);
        main.postDelayed(pollTask, 2000);
    }

    private final Runnable pollTask = new Runnable() { public void run() {
        // Stops while paused, or while start has cleared the token.
        if (!alive || token == null) return;
        // Snapshot of token and version, so the request and the later staleness check use the same
        // values.
        final String tk = token; final int v = version;
        new Thread(new Runnable() { public void run() {
            try {
                JSONObject r = http(base + "api/device/phone.php?act=poll&mac="
                        + URLEncoder.encode(mac, "UTF-8") + "&token=" + tk + "&v=" + v, null);
                // A failed request only schedules the next beat.
                if (r == null) { poll(); return; }
                if (!r.optBoolean("ok")) {
                    // An expired token restarts the open flow with a new token and QR, returning
                    // before the poll call at the end.
                    if ("expired".equals(r.optString("error"))) { start(); return; }
                    poll(); return;
                }
                // A reply without v keeps the sent version, which is not newer and so is ignored.
                final int newVersion = r.optInt("v", v);
                final JSONObject state = r.optJSONObject("state");
                final String pin = r.optString("pin", "");
                // Applied only when the version grew and the token is still current. Example: sent
                // v=3 and a reply of v=4 with state sets version to 4 and posts apply; a reply of
                // v=3 is ignored.
                if (newVersion > v && state != null && tk.equals(token)) {
                    version = newVersion;
                    main.post(new Runnable() { public void run() { apply(state, pin); } });
                }
            } catch (Throwable ignored) { }
            // Reached after a success or a caught error, so polling continues until a pause or a
            // token reset.
            poll();
        }}).start();
    } };

    // ---- apply -------------------------------------------------------------------------------

    private void apply(JSONObject state, String pin) {
        try {
            ArrayList<String> order = new ArrayList<String>();
            ArrayList<String> hidden = new ArrayList<String>();
            ArrayList<String> locked = new ArrayList<String>();
            JSONArray a = state.optJSONArray("order");
            // Every position is read with optString, so the phone's order and any duplicates are
            // kept as sent.
            if (a != null) for (int i = 0; i < a.length(); i++) order.add(a.optString(i));
            a = state.optJSONArray("hidden");
            if (a != null) for (int i = 0; i < a.length(); i++) hidden.add(a.optString(i));
            a = state.optJSONArray("locked");
            if (a != null) for (int i = 0; i < a.length(); i++) locked.add(a.optString(i));

            // Order is stored through CatOrder, apart from the editor below.
            CatOrder.saveNames(prefs, order);
            String uid = prefs.getString("user_id", "");
            SharedPreferences.Editor e = prefs.edit();
            // Replaces the per-user hidden list with exactly the phone's list; an absent hidden
            // array stores an empty list.
            e.putString("invisible_live_categories" + uid, new JSONArray(hidden).toString());
            // Locked categories turn parental control on.
            if (!locked.isEmpty()) e.putBoolean("is_allow_parent", true);
            // A 4-8 digit PIN from the phone becomes the parental code.
            if (pin != null && pin.matches("\\d{4,8}")) e.putString("parent_control", pin);
            // commit writes synchronously, so these values are stored before CatLock.save and the
            // calls below run.
            e.commit();
            // An empty locked list is saved as well, but it never switches parental control off.
            CatLock.save(prefs, locked);

            boolean newPin = pin != null && pin.matches("\\d{4,8}");

            // Each store update is tried on its own, so one failure does not stop the rest.
            try { HiddenCategories.save(hidden, PhoneCtlActivity.this); } catch (Throwable ignored) { }
            // The result is discarded and failures are ignored.
            try { new PreferenceStore(PhoneCtlActivity.this).getLiveCategories(); } catch (Throwable ignored) { }
            Toast.makeText(this, "Saved from your phone", Toast.LENGTH_SHORT).show();

            // Hidden is counted by distinct names, while order and locked count every entry.
            // Example: 12 ordered names, hidden [A, A, B], one locked category and PIN 1234 read
            // "12 in order, 2 hidden, 1 locked, new PIN".
            setStatus("✓ Saved from your phone: " + order.size() + " in order, "
                    + new HashSet<String>(hidden).size() + " hidden, " + locked.size() + " locked"
                    + ((newPin) ? ", new PIN" : "") + ".", false);
        } catch (Throwable t) {
            // Any failure while applying shows the error with the retry button, which starts a new
            // session.
            setStatus("Could not apply the changes. Try again.", true);
        }
    }

    // ---- http --------------------------------------------------------------------------------

    private static JSONObject http(String url, JSONObject postBody) {
        // Returns null on any failure instead of throwing; callers treat null as no answer.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Accept", "application/json");
            // A non-null body makes this a JSON POST; otherwise the request stays a GET.
            if (postBody != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = c.getOutputStream();
                os.write(postBody.toString().getBytes("UTF-8"));
                os.close();
            }
            // For a status of 400 or above the error stream is read, so a JSON error body such as
            // {"error":"off"} still parses.
            InputStream is = (c.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) ? c.getErrorStream() : c.getInputStream();
            // A missing stream yields null.
            if (is == null) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            // A body that is not JSON throws and ends as null.
            return new JSONObject(bo.toString("UTF-8"));
        } catch (Throwable t) {
            return null;
        } finally {
            // Runs on every path, including the early returns.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Exposes the same request helper to other classes in this package.
     */
    static JSONObject post(String url, JSONObject postBody) {
        return http(url, postBody);
    }
}
