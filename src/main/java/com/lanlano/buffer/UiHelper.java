/*
 * Static helpers for building views, formatting item metadata, and two background downloads. Panel
 * API requests and poster images both run on the shared four-thread pool. Their results are posted
 * back to the main thread through MAIN as Task objects, so callbacks and view updates happen
 * there.
 */
package com.lanlano.buffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlano.iboaio.Aio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * View building, network and formatting helpers shared by the Discover screens and the player.
 */
public final class UiHelper {
    /**
     * A handler on the main looper; results from pool threads are delivered through it.
     */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    // Panel requests and image downloads run here, a few at a time.
    public static final ExecutorService POOL = Executors.newFixedThreadPool(4);

    private UiHelper() {
    }

    /**
     * The int cast drops the fraction, so 7dp at density 1.5 (10.5) gives 10px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) Dimens.dp(context, dp);
    }

    public static TextView createTextView(Context context, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(context);
        // The size is in sp, so it follows the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        return view;
    }

    public static GradientDrawable createRoundedBackground(float radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    // Blue pill when focused, a faint one otherwise.
    public static Drawable createFocusBackground(Context context) {
        int radius = dpToPx(context, 22);
        StateListDrawable states = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches, and the empty state set matches
        // everything, so the focused entry must be added first. The same order holds in
        // createFocusOverlay.
        states.addState(new int[] {android.R.attr.state_focused}, createRoundedBackground(radius, 0xFF2F80ED));
        states.addState(new int[] {}, createRoundedBackground(radius, 0x26FFFFFF));
        return states;
    }

    // White ring drawn over a focused card.
    public static Drawable createFocusOverlay(Context context) {
        // A transparent fill with a 3dp white stroke, so only the ring shows over the card.
        GradientDrawable ring = createRoundedBackground(dpToPx(context, 8), Color.TRANSPARENT);
        ring.setStroke(dpToPx(context, 3), Color.WHITE);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_focused}, ring);
        states.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        return states;
    }

    // "2019   ★ 7.4   TV": year, rating and the TV mark, each only when present.
    public static String formatMetadata(JSONObject item) {
        StringBuilder meta = new StringBuilder();
        String year = item.optString("year", "");
        // An empty or "0" year falls back to the first four characters of date, so "2019-05-01"
        // gives "2019"; a date shorter than four characters gives no year.
        if (year.isEmpty() || "0".equals(year)) {
            String date = item.optString("date", "");
            year = date.length() >= 4 ? date.substring(0, 4) : "";
        }
        if (!year.isEmpty() && !"0".equals(year)) meta.append(year);
        double rating = item.optDouble("rating", 0);
        if (rating > 0) {
            if (meta.length() > 0) meta.append("   ");
            // Locale.US makes the decimal separator a dot whatever the device language, for
            // example "★ 7.4".
            meta.append("\u2605 ").append(String.format(java.util.Locale.US, "%.1f", rating));
        }
        if ("tv".equals(item.optString("type"))) {
            if (meta.length() > 0) meta.append("   ");
            meta.append("TV");
        }
        return meta.toString();
    }

    public static String urlEncode(String text) {
        try {
            // A null text is encoded as an empty string. Form encoding turns spaces into "+".
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Full address of a panel API file such as "discover.php?action=home". */
    public static String apiUrl(String path) {
        return Aio.baseUrl() + "api/" + path;
    }

    /**
     * GETs a panel API path off the main thread and hands the JSON answer (or null and an error
     * text) to the callback on the main thread.
     */
    public static void fetchAsync(final String path, final ResponseCallback callback) {
        // The full URL is built on the calling thread, before the task is queued.
        final String url = apiUrl(path);
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                String error = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    int code = c.getResponseCode();
                    // For error statuses the body comes from the error stream, so the panel's JSON
                    // "error" text can still be shown.
                    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    String body = in == null ? "" : new String(readAll(in), "UTF-8");
                    c.disconnect();
                    JSONObject parsed = null;
                    try { parsed = new JSONObject(body); } catch (Exception ignored) { }
                    String message = parsed == null ? "" : parsed.optString("error", "");
                    // A status of 400 or more, or a body that is not JSON, gives a null json and
                    // the body's "error" text (or null). For example, a 500 with {"error":"Bad
                    // key"} gives (null, "Bad key"). A successful JSON answer is passed on even
                    // when it also carries an error text.
                    if (code >= 400 || parsed == null) error = message.isEmpty() ? null : message;
                    else {
                        json = parsed;
                        if (!message.isEmpty()) error = message;
                    }
                } catch (Exception e) {
                    // Connection and read failures give (null, null), which leaves the callback to
                    // use its own fallback text.
                    error = null;
                }
                // Posting to MAIN makes the callback run on the main thread.
                MAIN.post(new Task(callback, json, error, 8));
            }
        });
    }

    /**
     * Loads an image URL into the view off the main thread. The URL is kept as the view's tag, and
     * the bitmap is set only while the tag still holds it.
     */
    public static void loadPoster(final ImageView view, final String url) {
        // The tag is set before the download starts, so a view that is given a newer URL ignores
        // the bitmap for the older one. An empty URL clears the image right away.
        view.setTag(url);
        if (url == null || url.isEmpty()) {
            view.setImageDrawable(null);
            return;
        }
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    byte[] data = readAll(c.getInputStream());
                    c.disconnect();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // If the bytes do not decode, nothing is posted and the view keeps its current
                    // image.
                    if (bitmap != null) MAIN.post(new Task(url, view, bitmap));
                } catch (Exception ignored) {
                }
            }
        });
    }

    /** Player: a language code's name ("en" gives "English"), as DiscoverPlayer.label names tracks. */
    public static String languageLabel(String code) {
        // The code is wrapped in a one-element array, the form DiscoverPlayer.label takes.
        return com.lanlano.iboaio.DiscoverPlayer.label(new String[]{code});
    }

    /** Player: full screen without system bars. */
    public static void setUpWindow(android.app.Activity activity) {
        // With immersive sticky mode a swipe shows the system bars only briefly, and they hide
        // again.
        activity.getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Reads in 16 KB chunks until read returns 0 or less. The try-with-resources closes the stream
     * passed in, so callers must not read from it afterwards.
     */
    static byte[] readAll(InputStream in) throws java.io.IOException {
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = input.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
