/*
 * Checks three playlist lists (channels, movies and series) in the background and rewrites stored
 * data only when a list has changed. syncPlaylist downloads each list through fetchResponse and
 * compares a fingerprint with the one saved in the "aio_panel" preferences, or with the stored row
 * count when none is saved. For a changed list it waits in awaitMainThread, then writeMarks stores
 * the list together with kept favorite ids and resume entries in one Realm call. If anything was
 * written, a summary is posted to Aio.mainHandler, and onLoaded later shows showUpdateBanner with
 * lastMessage if homeRebuildPending is set. syncPlaylist blocks on network calls and on the main
 * thread's answer, so it must run on a background thread.
 */
package com.lanlano.iboaio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;

import com.lanlano.buffer.BannerDismisser;
import com.lanlano.buffer.DetailsUpdater;
import com.lanlano.buffer.MarkHandler;
import com.lanlano.buffer.StatusMessage;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Only static members, with a private constructor, so it is never instantiated.
 */
public final class BgSync {

    // API method, fallback API method, model class, type id for the downloaded list,
    // type id for the kept ids, category key, singular noun, plural noun
    public static final String[][] categoryTable = {
            {"j", "o", "com.fenvozo.livestore.models.EPGChannel", "1", "4", "live", "channel", "channels"},
            {"i", "h", "com.fenvozo.livestore.models.MovieModel", "3", "6", "vod", "movie", "movies"},
            {"k", "l", "com.fenvozo.livestore.models.SeriesModel", "0", "3", "series", "series", "series"}};

    /**
     * volatile so a change made on one thread is seen by readers on other threads.
     */
    public static volatile boolean syncing = false;
    // Set while a rebuild of the home screen is awaited; cleared in onLoaded.
    public static volatile boolean homeRebuildPending = false;
    /**
     * Weak, so holding it never keeps a Context alive; it starts empty, so get() returns null
     * until a reference is stored.
     */
    public static WeakReference contextRef = new WeakReference(null);
    // Summary shown in the banner once the home screen has been rebuilt.
    public static String lastMessage = "";

    /**
     * getMethod finds only public methods, inherited ones included. A missing method, a null
     * target or an exception inside the call all give null, the same as a method that returns
     * null.
     */
    public static Object invokeNoArg(Object target, String method) {
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Runs one API call synchronously. Returns the response only if it succeeded and its
     * body is a list; otherwise null.
     */
    public static Object fetchResponse(Object api, String endpoint, String base, String key) {
        try {
            // The two-String method is looked up on s2.a, so api must be an instance of it; base
            // and key are passed in that order.
            Object call = Class.forName("s2.a").getMethod(endpoint, String.class, String.class).invoke(api, base, key);
            // Call.execute runs the request on the calling thread and blocks until it completes;
            // network errors arrive wrapped in InvocationTargetException and end in the catch
            // below.
            Object response = Class.forName("retrofit2.Call").getMethod("execute").invoke(call);
            Class<?> rc = Class.forName("retrofit2.Response");
            // Comparing with Boolean.TRUE treats a null result as not successful.
            boolean ok = Boolean.TRUE.equals(rc.getMethod("isSuccessful").invoke(response));
            Object body = ok ? rc.getMethod("body").invoke(response) : null;
            // Anything but a list counts as a failed download.
            if (!(body instanceof List)) return null;
            return response;
        } catch (Throwable t) {
            // The null result makes syncPlaylist try the fallback endpoint.
            Log.d("AioBg", endpoint + ": " + t);
            return null;
        }
    }

    /**
     * Searches the runtime class first and then each superclass up to Object, so a field declared
     * in a parent is found and a subclass field of the same name hides it. obj must not be null,
     * because getClass runs outside the try.
     */
    public static Object readField(Object obj, String name) {
        Class<?> c = obj.getClass();
        while (c != null && c != Object.class) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    // Item count plus a hash over the id, name, category and modification fields of every item.
    public static String fingerprint(List<?> items, Class<?> clz) {
        // Getters a model lacks stay null in m and are skipped, so each model hashes only the
        // fields it has.
        String[] names = {"getStream_id", "getSeries_id", "getName", "getCategory_id", "getLast_modified"};
        Method[] m = new Method[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                m[i] = clz.getMethod(names[i]);
            } catch (Throwable ignore) {
            }
        }
        long h = 0xcbf29ce484222325L; // FNV-1a
        for (Object item : items) {
            for (Method method : m) {
                if (method == null) continue;
                Object value;
                try {
                    value = method.invoke(item);
                } catch (Throwable t) {
                    value = null;
                }
                String s = value == null ? "" : value.toString();
                for (int i = 0; i < s.length(); i++) {
                    // Each UTF-16 char, not each byte, is mixed in, and the multiplication wraps
                    // on overflow as long arithmetic does.
                    h ^= s.charAt(i);
                    h *= 0x100000001b3L;
                }
                // A separator after every field keeps "ab","c" apart from "a","bc". A null value
                // hashes like an empty string, and reordering the same items changes the hash.
                h ^= 0x1F;
                h *= 0x100000001b3L;
            }
        }
        // An empty list leaves h at its start value, giving "0:cbf29ce484222325".
        return items.size() + ":" + Long.toHexString(h);
    }

    public static List toList(Object o) {
        // Null and non-list values become a new empty list, so loops over the result simply do
        // nothing.
        return o instanceof List ? (List) o : new ArrayList();
    }

    // Stores the current time, in seconds, as the time of the last check.
    public static void recordCheckTime(Context context) {
        try {
            // A new instance is built on each call, and every failure is swallowed so a sync never
            // stops here.
            Object store = newStore(context);
            store.getClass().getMethod("b0", long.class)
                    .invoke(store, System.currentTimeMillis() / 1000L);
        } catch (Throwable t) {
        }
    }

    /**
     * Unlike recordCheckTime, all reflective failures are thrown to the caller.
     */
    public static Object newStore(Context context) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return Class.forName("p2.b").getConstructor(Context.class).newInstance(context);
    }

    public static void syncPlaylist(Context context, Object config, String url, String base, String key) throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
        long started = System.currentTimeMillis();
        // A static method, so the receiver is null.
        Object api = Class.forName("s2.d").getMethod("a", String.class).invoke(null, url);
        Class<?> realmClz = Class.forName("io.realm.d0");
        Object realm = realmClz.getMethod("O", Class.forName("io.realm.k0")).invoke(null, config);
        // This file holds a fingerprint per category and bg_check_at.
        SharedPreferences prefs = context.getSharedPreferences("aio_panel", Context.MODE_PRIVATE);
        List<String> changed = new ArrayList<>();
        boolean written = false;
        // Set when a list could not be downloaded or the write could not go ahead.
        boolean failed = false;
        try {
            for (String[] category : categoryTable) {
                Object response = fetchResponse(api, category[0], base, key);
                // The fallback endpoint is tried only when the first call failed or had no list
                // body.
                if (response == null) response = fetchResponse(api, category[1], base, key);
                // fetchResponse already made sure the body is a list, so items is null only when
                // both endpoints failed.
                List items = response == null ? null
                        : (List) Class.forName("retrofit2.Response").getMethod("body").invoke(response);
                if (items == null) {
                    Log.d("AioBg", category[5] + ": download failed");
                    failed = true;
                    // One failed list does not stop the others; failed only prevents
                    // recordCheckTime at the end.
                    continue;
                }
                Class<?> clz = Class.forName(category[2]);
                String fp = fingerprint(items, clz);
                String fingerprintKey = "bg_fp_" + category[5];
                String saved = prefs.getString(fingerprintKey, "");
                boolean dirty;
                // -1 marks a row count that could not be read.
                int savedCount = -1;
                try {
                    Object query = realm.getClass().getMethod("S", Class.class).invoke(realm, clz);
                    savedCount = ((Collection<?>) query.getClass().getMethod("d").invoke(query)).size();
                } catch (Throwable ignore) {
                }
                // Without a saved fingerprint, compare against the number of stored rows.
                if (saved.isEmpty()) {
                    // With a count of -1 this is always true. With 118 rows stored and 118
                    // downloaded it is false, and the fingerprint is saved below for the next run.
                    dirty = savedCount != items.size();
                } else {
                    // Once a fingerprint exists, the row count no longer decides.
                    dirty = !saved.equals(fp);
                }
                // The marker file is read again for every category.
                if (hasForceFlag(context)) dirty = true;
                Log.d("AioBg", category[5] + ": " + items.size() + " items (saved " + savedCount + "), changed " + dirty + " after " + (System.currentTimeMillis() - started) + " ms");
                // An empty download is never written, so it cannot clear stored rows; its
                // fingerprint "0:..." is still saved.
                if (!dirty || items.isEmpty()) {
                    // Nothing to write: remember the fingerprint of this download.
                    prefs.edit().putString(fingerprintKey, fp).apply();
                    continue;
                }
                // Gives up on the remaining lists if the app never becomes ready.
                if (!awaitMainThread()) {
                    failed = true;
                    break;
                }
                // If this throws, the fingerprint below is not saved, so the next run sees the
                // list as changed again.
                writeMarks(context, realm, response, category);
                int n = savedCount < 0 ? 0 : items.size() - savedCount;
                // E.g. 120 downloaded against 118 stored gives "+2 channels"; a difference of 1
                // uses the singular noun. A count that could not be read says only "refreshed".
                if (n > 0) changed.add("+" + n + " " + (n == 1 ? category[6] : category[7]));
                else if (n < 0) changed.add((-n) + " " + (n == -1 ? category[6] : category[7]) + " removed");
                else changed.add((category[7].isEmpty() ? category[7] : Character.toUpperCase(category[7].charAt(0)) + category[7].substring(1)) + " refreshed");
                written = true;
                // Recorded only once the Realm transaction has actually gone through.
                prefs.edit().putString(fingerprintKey, fp).apply();
            }
        } finally {
            try {
                // Runs even when a write throws, so the realm is closed on every path.
                realmClz.getMethod("close").invoke(realm);
            } catch (Throwable ignore) {
            }
        }
        // Milliseconds here, whereas recordCheckTime stores seconds; saved even after a failure.
        prefs.edit().putLong("bg_check_at", System.currentTimeMillis()).apply();
        Log.d("AioBg", "done in " + (System.currentTimeMillis() - started) + " ms, wrote " + written + ", failed " + failed);
        // Only when every list was downloaded and no wait gave up.
        if (!failed) recordCheckTime(context);
        if (!written) return;
        String detail;
        if (changed.isEmpty()) {
            detail = "Channels, movies and series are up to date.";
        } else {
            StringBuilder s = new StringBuilder();
            // Parts are joined by two spaces, a middle dot and two spaces, e.g. "+2 channels  ·
            // Movies refreshed".
            for (String part : changed) s.append(s.length() == 0 ? "" : "  \u00B7  ").append(part);
            detail = s.toString();
        }
        Aio.mainHandler.post(new StatusMessage(1, detail));
    }

    // Shows a card in the bottom corner that fades in and is removed after seven seconds.
    public static void showUpdateBanner(Activity activity, String detail) {
        try {
            // s is 1% of the screen width, at least 6 px, and every size below is a multiple of
            // it. At 1080 px, s is 10.8 and the padding becomes 12, 8, 17 and 8 px.
            float s = activity.getResources().getDisplayMetrics().widthPixels / 100f;
            if (s < 6f) s = 6f;
            // Adds views, so it must be called on the activity's UI thread. Any failure, such as a
            // missing content view, is only logged and no banner appears.
            android.widget.FrameLayout content = activity.findViewById(android.R.id.content);
            android.widget.LinearLayout card = new android.widget.LinearLayout(activity);
            card.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            card.setGravity(android.view.Gravity.CENTER_VERTICAL);
            card.setPadding((int) (1.2f * s), (int) (0.8f * s), (int) (1.6f * s), (int) (0.8f * s));
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xF2241640, 0xF2140D26});
            bg.setCornerRadius(0.8f * s);
            // The border is at least 1 px wide even on small screens.
            bg.setStroke(Math.max(1, (int) (0.08f * s)), 0x667C3AED);
            card.setBackground(bg);
            card.setElevation(s);
            android.widget.TextView check = new android.widget.TextView(activity);
            check.setText("\u2713");
            check.setTextColor(Color.WHITE);
            check.setGravity(android.view.Gravity.CENTER);
            check.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 1.3f * s);
            check.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            android.graphics.drawable.GradientDrawable ring = new android.graphics.drawable.GradientDrawable();
            ring.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            ring.setColor(0xFF22C58B);
            check.setBackground(ring);
            // Equal width and height make the oval ring draw as a circle.
            android.widget.LinearLayout.LayoutParams cp = new android.widget.LinearLayout.LayoutParams((int) (2.4f * s), (int) (2.4f * s));
            cp.rightMargin = (int) (1.0f * s);
            card.addView(check, cp);
            android.widget.LinearLayout texts = new android.widget.LinearLayout(activity);
            texts.setOrientation(android.widget.LinearLayout.VERTICAL);
            android.widget.TextView title = new android.widget.TextView(activity);
            title.setText("Playlist updated");
            title.setTextColor(Color.WHITE);
            title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 1.15f * s);
            texts.addView(title);
            android.widget.TextView line = new android.widget.TextView(activity);
            line.setText(detail);
            line.setTextColor(0xFFC9C2E0);
            line.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 0.9f * s);
            texts.addView(line);
            card.addView(texts);
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.BOTTOM | android.view.Gravity.END);
            // A chained assignment, so both margins are 2.2s.
            lp.bottomMargin = lp.rightMargin = (int) (2.2f * s);
            // The card starts invisible and 2s lower, then slides into place over 250 ms.
            card.setAlpha(0f);
            card.setTranslationY(2f * s);
            content.addView(card, lp);
            card.animate().alpha(1f).translationY(0f).setDuration(250).start();
            Aio.mainHandler.postDelayed(new BannerDismisser(card, content), 7000);
        } catch (Throwable t) {
            Log.e("AioBg", "show", t);
        }
    }

    public static String trim(Object o) {
        // Null becomes an empty string, so callers need no null check.
        return o == null ? "" : o.toString().trim();
    }

    // True when the small test marker file contains "force".
    public static boolean hasForceFlag(Context context) {
        try {
            java.io.File f = new java.io.File(context.getExternalFilesDir(null), "aio_bg_test");
            // Files over 64 bytes are ignored, which keeps the read buffer small.
            if (!f.exists() || f.length() > 64) return false;
            byte[] buf = new byte[(int) f.length()];
            java.io.FileInputStream in = new java.io.FileInputStream(f);
            try {
                if (in.read(buf) < 0) return false;
            } finally {
                in.close();
            }
            // A substring check, so "force" followed by a newline still counts.
            return new String(buf, "UTF-8").contains("force");
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean hasTestFlag(Context context) {
        try {
            java.io.File dir = context.getExternalFilesDir(null);
            // Existence alone counts here, with any content and no size limit.
            return dir != null && new java.io.File(dir, "aio_bg_test").exists();
        } catch (Throwable t) {
            return false;
        }
    }

    // Asks the main thread every few seconds, for up to half an hour, whether the write may go
    // ahead; true as soon as it answers yes.
    public static boolean awaitMainThread() throws InterruptedException {
        long giveUp = System.currentTimeMillis() + 30 * 60 * 1000L;
        while (System.currentTimeMillis() < giveUp) {
            // Each round has its own flag and lock, so a late answer from an earlier round cannot
            // count for this one.
            boolean[] idle = {false};
            Object lock = new Object();
            // The post happens while the monitor is held, so code that synchronizes on lock cannot
            // enter it until wait releases it.
            synchronized (lock) {
                Aio.mainHandler.post(new DetailsUpdater(idle, lock, 1));
                // Returns early on notify, or after 3 s; idle is checked afterwards in either
                // case.
                lock.wait(3000);
            }
            if (idle[0]) return true;
            // A "no" costs about 6 s per round, so half an hour allows about 300 rounds.
            Thread.sleep(3000);
        }
        return false;
    }

    public static void writeMarks(Context context, Object realm, Object response, String[] category) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        long started = System.currentTimeMillis();
        List<Object> marks = new ArrayList<>();
        // The downloaded list first, then the ids and resume entries kept from the store.
        Class<?> rc = Class.forName("retrofit2.Response");
         // The downloaded list is always the first mark, with the type id from column 3.
         marks.add(Class.forName("m2.m").getConstructor(rc, int.class).newInstance(response, Integer.parseInt(category[3])));
        Object store = newStore(context);
        Constructor<?> markConstructor = Class.forName("m2.f").getConstructor(String.class, int.class);
        // live uses s, vod uses R, and every other key, series here, uses F.
        String favoritesGetter = category[5].equals("live") ? "s" : (category[5].equals("vod") ? "R" : "F");
        for (Object id : toList(invokeNoArg(store, favoritesGetter))) {
            // String.valueOf turns a null id into the text "null".
            marks.add(markConstructor.newInstance(String.valueOf(id), Integer.parseInt(category[4])));
        }
        // The third group differs by category. Live ids are passed as strings, while vod and
        // series pass the objects themselves, and a wrong element type makes newInstance throw out
        // of this method.
        if (category[5].equals("live")) {
            markConstructor = Class.forName("m2.e").getConstructor(String.class, int.class);
            for (Object d : toList(invokeNoArg(store, "t"))) {
                marks.add(markConstructor.newInstance(String.valueOf(d), 1));
            }
        } else if (category[5].equals("vod")) {
            markConstructor = Class.forName("m2.a").getConstructor(Class.forName("com.fenvozo.livestore.models.ResumeModel"), int.class);
            for (Object d : toList(invokeNoArg(store, "D"))) {
                marks.add(markConstructor.newInstance(d, 1));
            }
        } else {
            markConstructor = Class.forName("m2.d").getConstructor(Class.forName("com.fenvozo.livestore.models.ResumeSeriesModel"), int.class);
            for (Object d : toList(invokeNoArg(store, "C"))) {
                marks.add(markConstructor.newInstance(d, 1));
            }
        }
        Class<?> actionClz = Class.forName("io.realm.d0$a");
        Method execute = actionClz.getMethod("g", Class.forName("io.realm.d0"));
        // The proxy implements io.realm.d0$a, which must be an interface, and is defined with that
        // interface's class loader.
        Object action = Proxy.newProxyInstance(actionClz.getClassLoader(), new Class<?>[]{actionClz}, new MarkHandler(marks, execute));
        // Exceptions from this call reach syncPlaylist, which then skips saving the fingerprint.
        Class.forName("io.realm.d0").getMethod("M", actionClz).invoke(realm, action);
        // One is subtracted for the downloaded list, so only the kept marks are counted.
        Log.d("AioBg", category[5] + ": written in " + (System.currentTimeMillis() - started) + " ms (" + (marks.size() - 1) + " kept marks)");
    }

    /**
     * Called once the home screen has been rebuilt. Shows the update banner if the rebuild
     * was awaited and succeeded.
     *
     * @return true if a rebuild was pending.
     */
    public static boolean onLoaded(Activity activity, boolean ok) {
        if (!homeRebuildPending) return false;
        // Clearing the flag first means a repeat call for the same rebuild returns false and shows
        // nothing.
        homeRebuildPending = false;
        Log.d("AioBg", "home rebuilt, ok " + ok);
        // The check time is recorded even when the rebuild failed.
        recordCheckTime(activity);
        if (ok) showUpdateBanner(activity, lastMessage);
        return true;
    }

    private BgSync() {}

}
