package com.lanlano.iboaio;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.PanelUrl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import p2.DeviceMac;

/**
 * App updates offered by the panel.
 * <p>
 * While the app is on screen, the box asks {@code api/device/update.php} once a minute whether an
 * update is offered. An offered APK is downloaded into the app cache, its SHA-256 checked against
 * the id the panel gave, and its package, version and signer checked against the installed app.
 * Only then is a dialog shown that hands the file to Android's installer.
 */
public final class Update {

    private static final String TAG = "IBOUPD";
    /** How often to ask the panel whether there is anything new. */
    private static final long EVERY = 60_000L;
    /** Largest APK we are willing to download. */
    private static final long MAX = 300L * 1024 * 1024;
    /** After a failed download, wait this long before trying again instead of on every tick. */
    private static final long RETRY = 2 * 60_000L;
    private static final String PREFS = "ibo_update";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicBoolean busy = new AtomicBoolean();
    private static final AtomicBoolean asking = new AtomicBoolean();

    private static Context app;
    private static boolean started;
    /** The update the panel currently offers this box, or null. */
    private static volatile JSONObject offer;
    /** The file is here, verified, and the dialog can be shown. */
    private static volatile File ready;
    /** An update id that is already installed or can never be installed. */
    private static volatile String skip = "";
    private static volatile String mac = "";
    private static volatile String base = "";
    /** When the last download of this update went wrong - holds off an instant retry. */
    private static long failedAt;
    /** The viewer chose "Later" for the current update: no dialog until the app is opened again. */
    private static boolean later;
    /** The dialog currently on screen, if any - so it can be taken down again. */
    private static WeakReference<Dialog> shown = new WeakReference<>(null);
    private static WeakReference<Activity> shownOn = new WeakReference<>(null);
    private static String shownFor = "";

    private static WeakReference<Activity> top = new WeakReference<>(null);
    private static int resumed;
    /** Set when an activity stops with none resumed, cleared when one resumes again. */
    private static boolean wasAway;

    /** The installer screen was just opened, so the next return to the app comes from it. */
    private static boolean fromInstaller;

    private static final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // Dropping any queued copy first keeps exactly one pending run, however this is
            // entered.
            MAIN.removeCallbacks(this);
            // The timer keeps running in the background, but the panel is only asked while an
            // activity is resumed.
            if (resumed > 0) poll();
            MAIN.postDelayed(this, EVERY);
        }
    };

    private Update() {}

    /** Safe to call again - it only ever starts once. */
    public static void start(Activity a) {
        try {
            top = new WeakReference<>(a);
            if (started) return;
            started = true;
            app = a.getApplicationContext();
            try { mac = new DeviceMac(a).address(); } catch (Throwable x) { mac = ""; }
            // An empty mac, like an empty base, makes poll() do nothing.
            if (mac == null) mac = "";
            // The panel address, with a trailing slash.
            base = PanelUrl._panelUrl == null ? "" : PanelUrl._panelUrl.trim();
            // For example ".../panel" becomes ".../panel/", so "api/device/update.php" can be
            // appended directly.
            if (!base.isEmpty() && !base.endsWith("/")) base += "/";

            // Lifecycle callbacks registered now miss the caller's own resume, so it is counted by
            // hand.
            resumed = 1; // the calling activity is on screen right now
            ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity act) {
                    top = new WeakReference<>(act);
                    resumed++;
                    // The first resume after a background spell settles "Later" before asking the
                    // panel again.
                    if (wasAway) {
                        wasAway = false;
                        appOpened();
                        poll();
                    }
                    tick();
                }
                public void onActivityPaused(Activity act) {
                    resumed--;
                }
                public void onActivityStopped(Activity act) {
                    // Moving between our own activities resumes the next one before the old one
                    // stops, so resumed stays above zero and no return from the background is
                    // recorded.
                    if (resumed <= 0) wasAway = true;
                }
                public void onActivityCreated(Activity act, Bundle b) {}
                public void onActivityStarted(Activity act) {}
                public void onActivitySaveInstanceState(Activity act, Bundle b) {}
                public void onActivityDestroyed(Activity act) {}
            });

            // Checks at once, since resumed is 1, then every EVERY ms.
            loop.run();
        } catch (Throwable t) {
            Log.i(TAG, "start failed: " + t); // never let the updater crash the app
        }
    }

    // --------------------------------------------------------------------- panel

    private static void poll() {
        // Only one check is in flight; a call made meanwhile is dropped, not queued.
        if (base.isEmpty() || mac.isEmpty() || !asking.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                JSONObject r = new JSONObject(fetch(base + "api/device/update.php?mac=" + enc(mac)));
                // An answer without ok changes nothing. Only an ok answer without a valid upd
                // withdraws the offer.
                if (r.optBoolean("ok")) onPanel(r.optJSONObject("upd"));
            } catch (Throwable t) {
                Log.i(TAG, "check failed: " + t);
            } finally {
                asking.set(false);
            }
        }, "ibo-update-check").start();
    }

    private static String id(JSONObject u) {
        String v = (u == null ? "" : u.optString("id", "")).trim().toLowerCase();
        // Only a lowercase 64-digit hex SHA-256 counts; anything else reads as "no offer". Case
        // and surrounding spaces are normalised first.
        return v.matches("[0-9a-f]{64}") ? v : "";
    }

    /** Called off the main thread with whatever the panel said (or said nothing). */
    private static void onPanel(JSONObject upd) {
        String id = id(upd);
        if (id.isEmpty()) {
            // Nothing on offer: whatever is on screen and in the cache has to go.
            offer = null;
            // Cleared here, before the post, so a tick running in between already sees nothing.
            ready = null;
            MAIN.post(() -> { dismiss(); clean(""); });
            return;
        }
        // The same id keeps its verified file, "Later" and retry timer. The offer object itself is
        // still replaced below, so new notes or force take effect.
        if (!id.equals(id(offer))) {
            ready = null;
            later = false; // a new update hasn't been seen yet
            failedAt = 0;
        }
        // An update that has just become required overrides an earlier "Later".
        if (upd.optInt("force", 0) == 1 && (offer == null || offer.optInt("force", 0) != 1))
            later = false;
        offer = upd;
        MAIN.post(Update::tick);
    }

    /**
     * The app came back from the background. Coming back from the installer keeps an optional
     * update quiet; any other return clears "Later".
     */
    private static void appOpened() {
        if (fromInstaller) {
            fromInstaller = false;
            // A required update is shown again straight after the installer; an optional one waits
            // for the next real return.
            later = offer == null || offer.optInt("force", 0) != 1;
        } else {
            later = false;
        }
    }

    /** Runs on the main thread when things may have changed. */
    private static void tick() {
        JSONObject u = offer;
        if (app == null || u == null || skip.equals(id(u))) {
            // Nothing to offer: the dialog for an older update must not linger.
            dismiss();
            return;
        }
        if (ready == null) {
            // Nothing verified yet: no dialog until the file is ready.
            dismiss();
            if (busy.get()) return;
            // With polls every minute, one failure skips about two checks before the next attempt.
            if (failedAt != 0 && SystemClock.elapsedRealtime() - failedAt <= RETRY) return;
            work(u);
            return;
        }
        if (later) return; // the viewer chose "Later"
        ask();
    }

    // -------------------------------------------------------------------- worker

    private static void work(JSONObject u) {
        // compareAndSet makes this the one gate: tick's busy.get() can race, this cannot.
        if (!busy.compareAndSet(false, true)) return;
        Context a = app;
        new Thread(() -> {
            // Taken from the offer passed in, not from the current one, which may change
            // meanwhile.
            String want = id(u);
            try {
                final SharedPreferences prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // This exact file is what is installed right now: nothing to download.
                if (want.equals(mine(a))) {
                    skip = want;
                    reported(want, "have", "");
                    return;
                }
                // This file failed before: not again.
                if (want.equals(prefs.getString("bad", ""))) {
                    skip = want;
                    return;
                }
                File dir = new File(a.getCacheDir(), "apk");
                // This deletes every other cached file. Names starting with want survive,
                // including a leftover want.apk.part.
                clean(want);
                File apk = new File(dir, want + ".apk");

                // Only ever hand over what has been verified against the id we were given.
                if (!apk.isFile() || !want.equals(sha(new FileInputStream(apk)))) {
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    download(u.optString("url", ""), apk, want);
                }

                // A file that hashed correctly but fails these checks will fail them every time,
                // since the id is its hash. That is why it is marked bad for good.
                String bad = check(a, apk);
                if (bad != null) {
                    // It can never be installed: remember it and tell the panel why.
                    Log.i(TAG, "can't install " + want.substring(0, 12) + ": " + bad);
                    //noinspection ResultOfMethodCallIgnored
                    apk.delete();
                    prefs.edit().putString("bad", want).apply();
                    skip = want;
                    reported(want, "failed", bad);
                    return;
                }

                // The panel moved on while this downloaded.
                if (!want.equals(id(offer))) return;

                // World-readable so the Android installer can read it.
                //noinspection ResultOfMethodCallIgnored
                apk.setReadable(true, false);
                ready = apk;
                Log.i(TAG, "update " + want.substring(0, 12) + " ready");
                reported(want, "ready", "");
                MAIN.post(Update::tick);
            } catch (Throwable t) {
                Log.i(TAG, "download failed: " + t);
                // This covers a hash mismatch too. busy is still released in finally.
                failedAt = SystemClock.elapsedRealtime();
            } finally {
                busy.set(false);
            }
        }, "ibo-update").start();
    }

    // ----------------------------------------------------------------- download

    private static HttpURLConnection open(String url) throws Exception {
        // Redirects are followed here rather than by HttpURLConnection, which will not follow a
        // redirect between http and https. Six requests allow at most five redirects; a relative
        // Location is resolved against the current URL.
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "IBO");
            int code = c.getResponseCode();
            if (code / 100 == 3 && c.getHeaderField("Location") != null) {
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                c.disconnect();
                continue;
            }
            // Only 200 is accepted. A 3xx without a Location header ends here as an error.
            if (code != HttpURLConnection.HTTP_OK) { c.disconnect(); throw new Exception("HTTP " + code); }
            return c;
        }
        throw new Exception("too many redirects");
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection c = open(url);
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0 && o.size() < 65536) o.write(b, 0, n);
            return o.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /** Streams the file to a part file, hashing as it goes, and only then renames it. */
    private static void download(String url, File to, String want) throws Exception {
        HttpURLConnection c = open(url);
        File part = new File(to.getPath() + ".part");
        MessageDigest h = MessageDigest.getInstance("SHA-256");
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] b = new byte[65536];
            long n = 0;
            int k;
            while ((k = in.read(b)) > 0) {
                n += k;
                // Checked before writing, so the part file never exceeds MAX (314572800 bytes). A
                // part file left by a failed run is overwritten by the next FileOutputStream.
                if (n > MAX) throw new Exception("too big");
                h.update(b, 0, k);
                out.write(b, 0, k);
            }
        } finally {
            c.disconnect();
        }
        // It must be exactly the APK the panel listed.
        if (!want.equals(hex(h.digest()))) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            throw new Exception("the file differs from the panel's APK");
        }
        if (!part.renameTo(to)) throw new Exception("can't save");
    }

    // -------------------------------------------------------------- is it sane?

    /** null, when the file can be handed to Android's own installer; otherwise why not. */
    private static String check(Context a, File apk) {
        PackageManager pm = a.getPackageManager();
        int flags = PackageManager.GET_SIGNATURES;
        // signers() has to take the same API 28 branch, or it reads a field this flag did not
        // fill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) flags = PackageManager.GET_SIGNING_CERTIFICATES;

        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), flags);
        if (info == null) return "Not an Android app";

        if (!a.getPackageName().equals(info.packageName))
            return "A different app (" + info.packageName + ")";

        try {
            PackageInfo me = pm.getPackageInfo(a.getPackageName(), 0);
            // Never offer an older build.
            long newVc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            long oldVc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? me.getLongVersionCode() : me.versionCode;
            if (newVc < oldVc)
                return "Older build than the installed app (" + newVc + " < " + oldVc + ")";

            // Compare signers with the installed copy, when it can be read.
            String path = realApk(a);
            PackageInfo installed = path == null ? null : pm.getPackageArchiveInfo(path, flags);

            Signature[] theirs = signers(info), mine = installed == null ? null : signers(installed);
            // With either signer list unknown, no comparison is made and the installer decides.
            // Arrays.equals compares element by element, so order matters.
            if (theirs != null && mine != null && !Arrays.equals(theirs, mine))
                return "Signed with a different key";
        } catch (Throwable t) {
            // the installer has the final word
        }
        return null;
    }

    private static Signature[] signers(PackageInfo i) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return i.signingInfo == null ? null : i.signingInfo.getApkContentsSigners();
        return i.signatures;
    }

    /** A readable path to the installed APK whose full length matches {@code sourceDir}, or null. */
    private static String realApk(Context a) {
        String src = a.getApplicationInfo().sourceDir;
        long size = new File(src).length();
        int cut = src.lastIndexOf('/');
        // The second entry is the same file reached through a "." segment: "/x/base.apk" becomes
        // "/x/./base.apk".
        String[] candidates = {
                src,
                src.substring(0, cut) + "/." + src.substring(cut),
                "/proc/self/root" + src,
        };
        for (String path : candidates) {
            try (InputStream in = new FileInputStream(path)) {
                long read = 0;
                // Reading stops as soon as more than size bytes have arrived, so a longer file
                // costs at most one extra 64 KiB buffer. A path counts only if it yields exactly
                // size bytes. If sourceDir's length cannot be read it is 0, and any non-empty
                // candidate fails.
                for (byte[] buf = new byte[65536]; read <= size; ) {
                    int k = in.read(buf);
                    if (k <= 0) break;
                    read += k;
                }
                if (read == size) return path;
            } catch (Throwable t) {
                // not readable, try the next one
            }
        }
        return null;
    }

    /** SHA-256 of the APK that is installed right now, cached per install; "" if unknown. */
    private static String mine(Context a) throws Exception {
        long upd = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).lastUpdateTime;
        String key = a.getApplicationInfo().sourceDir + "|" + upd;
        SharedPreferences prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The key changes only when sourceDir or lastUpdateTime changes, so the installed APK is
        // hashed once per install, not on every download attempt.
        if (key.equals(prefs.getString("mine_key", ""))) return prefs.getString("mine", "");
        String hash = "";
        String path = realApk(a);
        if (path != null) {
            hash = sha(new FileInputStream(path));
        } else {
            // The installed copy cannot be read: if the app was updated since an APK was handed
            // to the installer, that APK is what is installed now.
            String sent = prefs.getString("sent", "");
            int at = sent.indexOf('|');
            // Only trusted when lastUpdateTime has changed since the handover. An empty id part
            // gives at = 0 and is ignored. An unknown result is cached as "" until the next
            // update.
            if (at > 0 && !sent.substring(at + 1).equals(String.valueOf(upd)))
                hash = sent.substring(0, at);
        }
        Log.i(TAG, "installed APK " + (hash.isEmpty() ? "unknown" : hash.substring(0, 12)));
        prefs.edit().putString("mine_key", key).putString("mine", hash).apply();
        return hash;
    }

    private static String sha(InputStream in) throws Exception {
        try (InputStream s = in) {
            MessageDigest h = MessageDigest.getInstance("SHA-256");
            byte[] b = new byte[65536];
            int n;
            while ((n = s.read(b)) > 0) h.update(b, 0, n);
            return hex(h.digest());
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Java formats a Byte in %x as unsigned, e.g. -1 gives "ff"; 32 bytes make the 64 digits
        // id() expects.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Only the update that is asked for now stays on disk. */
    private static void clean(String keep) {
        if (app == null) return;
        File d = new File(app.getCacheDir(), "apk");
        File[] fs = d.listFiles();
        if (fs == null) return;
        for (File f : fs)
            if (keep.isEmpty() || !f.getName().startsWith(keep))
                //noinspection ResultOfMethodCallIgnored
                f.delete();
    }

    // ---------------------------------------------------------- feedback to panel

    /** Tells the panel what happened to an update, once per id and state. */
    private static void reported(String id, String state, String msg) {
        final SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String is = id + "|" + state;
        // Only the last id and state are remembered, so a state is sent again after a different
        // one came between. It is stored only after the panel answered 200, so a failed report is
        // retried next time.
        if (is.equals(prefs.getString("reported", ""))) return;
        try {
            fetch(base + "api/device/update.php?mac=" + enc(mac)
                    + "&id=" + id + "&state=" + state + "&why=" + enc(msg));
            prefs.edit().putString("reported", is).apply();
        } catch (Throwable ignored) {
        }
    }

    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    // ------------------------------------------------------------------ ui

    private static float dp(Context c, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }

    private static void dismiss() {
        Dialog d = shown.get();
        if (d != null) try { d.dismiss(); } catch (Throwable ignored) {}
        // Cleared even if dismissing threw.
        shown = new WeakReference<>(null);
    }

    /** Put the prompt on screen over the top activity if it is not there yet. */
    private static void ask() {
        JSONObject o = offer;
        File f = ready;
        if (o == null || f == null) {
            return;
        }

        Activity act = top.get();
        // Nothing is shown while no activity is resumed; the next tick tries again.
        if (act == null || act.isFinishing() || resumed <= 0) return;

        // One dialog: kept while it shows the same offer on the same activity, replaced otherwise.
        Dialog d = shown.get();
        if (d != null && d.isShowing()) {
            // The JSON text is compared whole, so any change in the offer, notes or force
            // included, replaces the dialog.
            if (o.toString().equals(shownFor) && shownOn.get() == act) return;
            dismiss();
        }
        shownOn = new WeakReference<>(act);
        shownFor = o.toString();

        boolean forced = o.optInt("force", 0) == 1;
        String note = o.optString("notes", "").trim();
        if (note.isEmpty()) note = "A new version of the app is ready to install.";

        // A required update gets no "Later".
        shown = new WeakReference<>(show(act, note, forced,
                () -> install(act, f),
                forced ? null : () -> later = true));
    }

    private static TextView button(Activity a, String text) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        // Focusable so a D-pad can reach it; the focused button is highlighted.
        tv.setFocusable(true);
        tv.setFocusableInTouchMode(true);
        tv.setClickable(true);
        GradientDrawable sel = new GradientDrawable();
        sel.setColor(0xFF7C3AED);
        sel.setCornerRadius(dp(a, 10));
        GradientDrawable rest = new GradientDrawable();
        rest.setColor(0x33FFFFFF);
        rest.setCornerRadius(dp(a, 10));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, sel);
        states.addState(new int[]{android.R.attr.state_pressed}, sel);
        states.addState(new int[0], rest);
        tv.setBackground(states);
        return tv;
    }

    /** The update dialog, drawn by the app itself and usable with a D-pad. */
    private static Dialog show(Activity a, String note, boolean forced, Runnable install, Runnable later) {
        Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) dp(a, 28);
        box.setPadding(pad, pad, pad, (int) dp(a, 22));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF2171426);
        bg.setCornerRadius(dp(a, 18));
        bg.setStroke((int) dp(a, 1), 0x33FFFFFF);
        box.setBackground(bg);

        TextView glyph = new TextView(a);
        glyph.setText("\u2B07");
        glyph.setTextColor(0xFFA78BFA);
        glyph.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        box.addView(glyph);

        TextView head = new TextView(a);
        head.setText(forced ? "Update required" : "Update available");
        head.setTextColor(Color.WHITE);
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        head.setPadding(0, (int) dp(a, 6), 0, (int) dp(a, 8));
        box.addView(head);

        TextView text = new TextView(a);
        text.setText(note);
        text.setTextColor(0xFFD5DAE1);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        text.setLineSpacing(0, 1.15f);
        box.addView(text);

        // Buttons sit right-aligned.
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.END);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rp.topMargin = (int) dp(a, 22);
        box.addView(row, rp);

        // Only an optional update can be put off.
        if (later != null) {
            TextView postpone = button(a, "Later");
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams((int) dp(a, 140), (int) dp(a, 46));
            pp.rightMargin = (int) dp(a, 12);
            row.addView(postpone, pp);
            postpone.setOnClickListener(x -> {
                later.run();
                // dismiss() does not call the cancel listener, so "Later" runs once.
                d.dismiss();
            });
        }
        TextView go = button(a, "Update now");
        row.addView(go, new LinearLayout.LayoutParams((int) dp(a, 160), (int) dp(a, 46)));
        go.setOnClickListener(x -> {
            d.dismiss(); // before the installer takes over
            install.run();
        });

        d.setContentView(box);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics m = a.getResources().getDisplayMetrics();
            // At most 560dp, at most 90% of the screen width: 1280 px at density 2 gives min(1120,
            // 1152) = 1120 px.
            w.setLayout((int) Math.min(dp(a, 560), m.widthPixels * 0.9f), WindowManager.LayoutParams.WRAP_CONTENT);
            w.setDimAmount(0.7f);
        }
        // A required update is not cancelable, so Back reaches the key listener below instead of
        // closing the dialog.
        d.setCancelable(!forced);
        d.setCanceledOnTouchOutside(false);
        if (later != null) {
            // Back on an optional update counts as "Later".
            d.setOnCancelListener(x -> later.run());
        } else {
            // Back on a required update sends the app to the background instead.
            d.setOnKeyListener((x, keyCode, event) -> {
                // Both presses are consumed, so the dialog stays, and the app goes back only on
                // release.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    a.moveTaskToBack(true);
                }
                return true;
            });
        }
        // Focus the main button so a D-pad can reach the dialog.
        d.setOnShowListener(x -> go.post(go::requestFocus));
        try {
            d.show();
        } catch (Throwable t) {
            // the activity's window may already be gone
        }
        // Returned even if show() failed; isShowing() is then false, and ask() builds a new one.
        return d;
    }

    /** Hand the ready file to Android's installer. It has the last word and runs its own checks. */
    private static void install(Activity act, File f) {
        Context ap = act.getApplicationContext();
        // Without "Install unknown apps" the installer cannot run: send the viewer to that setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ap.getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(act, "Turn on \""
                            + act.getApplicationInfo().loadLabel(act.getPackageManager())
                            + "\" in this list, then press Back",
                    Toast.LENGTH_LONG).show();
            fromInstaller = false; // the settings screen is not the installer
            try {
                act.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ap.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY));
            } catch (Throwable t) {
                // fall back to the general security settings
                try {
                    act.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY));
                } catch (Throwable ignored) {}
            }
            return;
        }
        try {
            // Remember which APK was handed over, and when the app was last updated, for mine().
            long upd = ap.getPackageManager().getPackageInfo(ap.getPackageName(), 0).lastUpdateTime;
            ap.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
              .putString("sent", f.getName().replace(".apk", "") + "|" + upd).commit();
        } catch (Throwable ignored) {}
        try {
            // The file goes out as a content URI under "<package>.provider" with a read grant, not
            // as a file path.
            Uri uri = Uri.parse("content://" + ap.getPackageName() + ".provider/apk/" + f.getName());
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Set before startActivity, so the resume that follows is known to come from the
            // installer.
            fromInstaller = true;
            act.startActivity(i);
            Log.i(TAG, "install screen opened");
        } catch (Throwable t) {
            fromInstaller = false;
            Log.i(TAG, "install screen failed: " + t);
            Toast.makeText(act, "The update could not start: " + t.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
