/*
 * Runs one of several jobs, picked by kind, and casts the three untyped fields to whatever that
 * job needs. Kind 0 shows a warning dialog on an activity. Kind 1 collects EPG programmes for a
 * channel, first from an external provider found by reflection and then over HTTP, and posts the
 * result back as a kind-3 task on the guide's handler. Kinds 2 and 3 update the guide's bitmap
 * cache and a channel's schedule. Kind 4 sends a heartbeat and applies the reply. The remaining
 * kinds update a period queue tracker, forward a source event, set an image only if the view still
 * wants it, or deliver a response to a callback.
 */
package com.lanlano.buffer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.GlassVpn;
import com.lanlano.iboaio.Aio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Task implements Runnable {
    /**
     * What each field holds depends on kind; run casts them without checks, so a mismatched object
     * throws ClassCastException when the task runs.
     */
    public final Object target, payload, extra; public final int kind;

    public Task(Object target, Object payload, Object extra, int kind) {
        this.kind = kind; this.target = target; this.payload = payload; this.extra = extra;
    }

    /**
     * Same as the first constructor but with a String payload and extra given before payload; Java
     * picks the overload from the argument types at the call site.
     */
    public Task(Object target, Object extra, String payload, int kind) {
        this.kind = kind; this.target = target; this.extra = extra; this.payload = payload;
    }

    /**
     * Always builds a kind-7 image task: the URL goes in payload, the view in target and the
     * loaded bitmap in extra.
     */
    public Task(String payload, ImageView target, Bitmap extra) {
        this.kind = 7; this.payload = payload; this.target = target; this.extra = extra;
    }

    @Override public void run() {
        switch (kind) {
            case 0: { // activity, title, detail
                final Activity a = (Activity) target;
                final String title = (String) payload, detail = (String) extra;
                // No dialog is built for an activity that is already finishing.
                if (a.isFinishing()) return;
                final Dialog d = new Dialog(a);
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                LinearLayout card = new LinearLayout(a);
                card.setOrientation(LinearLayout.VERTICAL);
                int p = (int) GlassVpnActivity.dp(a, 28);
                card.setPadding(p, p, p, (int) GlassVpnActivity.dp(a, 22));
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xF2181B22);
                bg.setCornerRadius(GlassVpnActivity.dp(a, 18));
                bg.setStroke((int) GlassVpnActivity.dp(a, 1), 0x33FFFFFF);
                card.setBackground(bg);

                TextView icon = new TextView(a);
                icon.setText("\u26A0");
                icon.setTextColor(0xFFFFB74D);
                icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                card.addView(icon);

                TextView t = new TextView(a);
                t.setText(title);
                t.setTextColor(0xFFFFFFFF);
                t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                t.setTypeface(Typeface.DEFAULT_BOLD);
                t.setPadding(0, (int) GlassVpnActivity.dp(a, 6), 0, (int) GlassVpnActivity.dp(a, 8));
                card.addView(t);

                TextView m = new TextView(a);
                m.setText(detail);
                m.setTextColor(0xFFD5DAE1);
                m.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                m.setLineSpacing(0, 1.15f);
                card.addView(m);

                TextView ok = new TextView(a);
                ok.setText("OK");
                ok.setGravity(Gravity.CENTER);
                ok.setTextColor(0xFFFFFFFF);
                ok.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                ok.setTypeface(Typeface.DEFAULT_BOLD);
                // Making the button focusable, including in touch mode, lets it take D-pad focus
                // and show the focused background below.
                ok.setFocusable(true);
                ok.setFocusableInTouchMode(true);
                ok.setClickable(true);
                GradientDrawable okFocused = new GradientDrawable();
                okFocused.setColor(0xFF7C3AED);
                okFocused.setCornerRadius(GlassVpnActivity.dp(a, 10));
                GradientDrawable okNormal = new GradientDrawable();
                okNormal.setColor(0x33FFFFFF);
                okNormal.setCornerRadius(GlassVpnActivity.dp(a, 10));
                StateListDrawable sld = new StateListDrawable();
                // StateListDrawable uses the first state set that matches, so the focused entry
                // must come before the empty set, which matches every state.
                sld.addState(new int[]{android.R.attr.state_focused}, okFocused);
                sld.addState(new int[]{}, okNormal);
                ok.setBackground(sld);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    (int) GlassVpnActivity.dp(a, 140), (int) GlassVpnActivity.dp(a, 46));
                lp.topMargin = (int) GlassVpnActivity.dp(a, 22);
                lp.gravity = Gravity.END;
                GlassVpn.renewRow(a, card, ok, lp);
                ok.setOnClickListener(new DismissListener(1, d));
                ok.setOnKeyListener(new BackKeyListener(d));

                d.setContentView(card);
                Window w = d.getWindow();
                if (w != null) {
                    w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // The window is the smaller of 520 dp and 90% of the screen width; for
                    // example, if 520 dp comes to 1040 px on a 1080 px screen, 0.9 × 1080 = 972 px
                    // is used.
                    int maxW = (int) Math.min(GlassVpnActivity.dp(a, 520),
                        a.getResources().getDisplayMetrics().widthPixels * 0.90f);
                    w.setLayout(maxW, WindowManager.LayoutParams.WRAP_CONTENT);
                    w.setDimAmount(0.60f);
                }
                d.setCancelable(true);
                d.setOnShowListener(new FocusOnShowListener(ok));
                // Any failure while showing is dropped, so run never throws from here; the dialog
                // just does not appear.
                try { d.show(); } catch (Throwable ignored) {}
                break;
            }
            case 1: { // guideView, context, channel
                GuideView guide = (GuideView) target;
                Context context = (Context) payload;
                Channel c = (Channel) extra;
                ArrayList<Programme> progs = new ArrayList<>();
                try {
                    // Optional external EPG provider, looked up by reflection.
                    Object result = Class.forName("com.fenvozo.glass.ExternalEpgManager")
                        .getMethod("getExternalEpg", Context.class, String.class).invoke(null, context, c.streamId);
                    if (result instanceof List) {
                        for (Object entry : (List<?>) result) {
                            Programme prog = new Programme();
                            prog.title = EpgUtils.clean(EpgUtils.callString(entry, "getTitle"));
                            prog.description = EpgUtils.clean(EpgUtils.callString(entry, "getDescription"));
                            Object start = EpgUtils.call(entry, "getStart_timestamp");
                            Object stop = EpgUtils.call(entry, "getStop_timestamp");
                            // A missing or non-Long timestamp becomes 0, so the stop > start check
                            // below drops entries that have no stop time.
                            prog.start = start instanceof Long ? (Long) start : 0L;
                            prog.end = stop instanceof Long ? (Long) stop : 0L;
                            // Millisecond timestamps are turned into seconds.
                            if (prog.start > 100000000000L) prog.start /= 1000L;
                            if (prog.end > 100000000000L) prog.end /= 1000L;
                            // Only programmes with a positive length are kept here; unlike the
                            // HTTP path, an empty title is allowed.
                            if (prog.end > prog.start) progs.add(prog);
                        }
                    }
                    Log.d("AioGuide", "epg " + c.streamId + " -> "
                        + (result instanceof List ? ((List<?>) result).size() : -1) + " kept " + progs.size());
                } catch (Throwable e) {
                    Log.e("AioGuide", "epg", e);
                }
                // The HTTP fallback runs only when the external source gave nothing and the
                // channel has an API URL; c.apiUrl must be non-null.
                if (progs.isEmpty() && !c.apiUrl.isEmpty()) {
                    ArrayList<Programme> fetched = new ArrayList<>();
                    // The actions are tried in order; the second carries its own extra query
                    // parameter, because the action text is appended to the URL as it is.
                    String[] actions = {"get_simple_data_table", "get_short_epg&limit=40"};
                    for (String action : actions) {
                        try {
                            String streamId = c.streamId;
                            // If encoding fails, the raw stream id is used.
                            try { streamId = URLEncoder.encode(streamId, "UTF-8"); } catch (Exception ignored) {}
                            HttpURLConnection conn = (HttpURLConnection) new URL(
                                c.apiUrl + "&action=" + action + "&stream_id=" + streamId).openConnection();
                            conn.setConnectTimeout(8000);
                            conn.setReadTimeout(15000);
                            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            try (InputStream in = conn.getInputStream()) {
                                byte[] buf = new byte[16384];
                                int n;
                                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                            }
                            // The body is decoded as UTF-8 and must be a JSON object; without an
                            // epg_listings array the next action is tried, and any network or
                            // parse error is swallowed by the catch below.
                            JSONArray listings = new JSONObject(out.toString("UTF-8")).optJSONArray("epg_listings");
                            if (listings == null) continue;
                            for (int k = 0; k < listings.length(); k++) {
                                JSONObject o = listings.optJSONObject(k);
                                if (o == null) continue;
                                Programme prog = new Programme();
                                prog.title = EpgUtils.clean(o.optString("title"));
                                prog.description = EpgUtils.clean(o.optString("description"));
                                prog.start = o.optLong("start_timestamp", 0L);
                                prog.end = o.optLong("stop_timestamp", 0L);
                                // Listings from the API also need a non-empty title.
                                if (prog.end > prog.start && !prog.title.isEmpty()) fetched.add(prog);
                            }
                            // fetched is shared between actions, but the loop stops at the first
                            // action that yields programmes, so a later action only ever adds to
                            // an empty list.
                            if (!fetched.isEmpty()) break;
                        } catch (Throwable ignored) {}
                    }
                    progs.addAll(fetched);
                }
                // The list is sorted in place with ListComparator(10) before it is handed to the
                // guide.
                Collections.sort(progs, new ListComparator(10));
                // The guide and channel are changed only through this posted kind-3 task, on the
                // handler's thread; an empty list is posted too, so the channel still leaves
                // pendingSchedules.
                guide.handler.post(new Task(guide, c, progs, 3));
                break;
            }
            case 2: { // guideView, key, bitmap
                GuideView guide = (GuideView) target;
                Bitmap bitmap = (Bitmap) extra;
                // A null bitmap is not cached, but the guide is redrawn either way.
                if (bitmap != null) guide.bitmapCache.put((String) payload, bitmap);
                guide.invalidate();
                break;
            }
            case 3: { // guideView, channel, programmes
                GuideView guide = (GuideView) target;
                Channel c = (Channel) payload;
                // This is an unchecked cast: extra must be the ArrayList built by kind 1.
                c.programmes = (ArrayList<Programme>) extra;
                // Removing the channel from pendingSchedules marks its schedule as loaded.
                guide.pendingSchedules.remove(c);
                // Only the selected channel, compared by identity, reselects its current programme
                // and refreshes the info panel.
                if (c == guide.getSelectedChannel()) {
                    guide.selectCurrentProgramme();
                    guide.updateInfo(false);
                }
                guide.invalidate();
                break;
            }
            case 4: { // tracker, kind, what
                String beatKind = (String) payload;
                String what = (String) extra;
                Context context = ((ActivityTracker) target).appContext;
                String mac;
                try {
                    mac = Aio.macAddress(context);
                    // Without a MAC address no heartbeat is sent; an empty result or an exception
                    // ends the task quietly.
                    if (mac.isEmpty()) return;
                } catch (Throwable e) {
                    return;
                }
                // If the package lookup fails, the version stays empty.
                String version = "";
                try {
                    version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (Throwable ignored) {}
                HttpURLConnection conn = null;
                try {
                    String model = Build.MODEL;
                    if (model == null) model = "";
                    String maker = Build.MANUFACTURER;
                    if (maker == null) maker = "";
                    // The manufacturer is added in front unless the model already starts with it,
                    // ignoring case; for example, "Amazon" and "AFTM" give "Amazon AFTM", while a
                    // model "amazon x" is left as it is.
                    if (!maker.isEmpty() && !model.toLowerCase().startsWith(maker.toLowerCase())) {
                        model = maker + " " + model;
                    }
                    String url = Aio.baseUrl() + "heartbeat.php?mac=" + ActivityTracker.urlEncode(mac)
                        + "&kind=" + ActivityTracker.urlEncode(beatKind) + "&what=" + ActivityTracker.urlEncode(what)
                        + "&model=" + ActivityTracker.urlEncode(model) + "&appver=" + ActivityTracker.urlEncode(version)
                        + "&expires=" + GlassVpnActivity.expiry(context);
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestProperty("User-Agent", "IBO-AIO");
                    // The reply is read and applied only on HTTP 200 and when the kind is not
                    // "off"; for "off" the request is sent and the reply is ignored.
                    if (conn.getResponseCode() == 200 && !"off".equals(beatKind)) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[2048];
                        // Reads at most about 16 KB of the reply.
                        while (true) {
                            int n = in.read(buf);
                            // The size is checked before writing, so up to one more 2048-byte
                            // chunk gets through: at 16,000 bytes another 2,048 are written,
                            // giving 18,048, and the next pass stops.
                            if (n <= 0 || out.size() >= 16384) break;
                            out.write(buf, 0, n);
                        }
                        in.close();
                        // The reply must parse as a JSON object; otherwise the outer catch drops
                        // it and nothing is applied.
                        Aio.applyHeartbeat(context, new JSONObject(new String(out.toByteArray(), "UTF-8")));
                    }
                    conn.disconnect();
                } catch (Throwable ignored) {
                    if (conn != null) conn.disconnect();
                }
                break;
            }
            case 5: { // periodQueue, builder, readingPeriod
                PeriodQueue queue = (PeriodQueue) target;
                FixedList periods = ((ListBuilder) payload).build();
                PlaybackAnalytics analytics = queue.collector;
                PlayerHandle player = analytics.player;
                Objects.requireNonNull(player);
                PeriodQueueTracker tracker = analytics.queueTracker;
                // The tracker keeps its own copy of the built list, not the builder's result
                // itself.
                tracker.queue = ListUtils.copyOf(periods);
                // The playing and reading periods are set only for a non-empty queue; in that case
                // extra must be a non-null PeriodId or requireNonNull throws.
                if (!periods.isEmpty()) {
                    tracker.playingPeriod = (PeriodId) periods.get(0);
                    tracker.readingPeriod = Objects.requireNonNull((PeriodId) extra);
                }
                // An existing currentPeriod is kept; it is looked up only when none has been set
                // yet.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = PeriodQueueTracker.findCurrentPeriod(
                        player, tracker.queue, tracker.playingPeriod, tracker.period);
                }
                // Timelines are updated last, so they see the queue and periods set above.
                tracker.updateTimelines(player.currentTimeline());
                break;
            }
            case 6: { // eventTarget, listener, data
                SourceEventTarget source = (SourceEventTarget) target;
                EventData data = (EventData) extra;
                ((SourceListener) payload).onEvent(source.windowIndex, source.periodId, data);
                break;
            }
            case 7: { // imageView, imageUrl, bitmap
                ImageView iv = (ImageView) target;
                Object tag = iv.getTag();
                // The bitmap is set only if the view's tag still equals this URL, so an image
                // loaded for a URL the view no longer shows is dropped.
                if (((String) payload).equals(tag)) iv.setImageBitmap((Bitmap) extra);
                break;
            }
            // Any kind not listed above, 7 excepted, lands here; extra must be a JSONObject and
            // payload a String.
            default: // callback, url, response
                ((ResponseCallback) target).onResponse(((JSONObject) extra), ((String) payload));
                break;
        }
    }
}
