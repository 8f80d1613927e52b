/*
 * Draws a TV programme guide as a custom Android view, with a column of channel rows on the left
 * and, to the right, a strip of programme blocks covering four half-hour slots that start at
 * windowStart, plus a header with slot times and a yellow "now" marker. Navigation (moveSelection,
 * stepProgramme and touch drags or taps) changes selectedIndex, topIndex, windowStart and
 * selectedTime, then redraws and calls updateInfo, which copies the selected channel and programme
 * into the owning GuideActivity's views. While drawing, onDraw queues a ScheduleTask for each
 * visible channel whose programmes are still null, and a LogoTask for each logo URL missing from
 * bitmapCache. The pendingSchedules and pendingLogos sets keep a request from being queued twice.
 * guideActivity is checked for null before each use, and the handler and both executors are shut
 * down when the view is detached.
 */
package com.lanlano.buffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.lanlano.iboaio.guide.GuideActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GuideView extends View {
    /**
     * Half an hour in seconds, and the time window is four such slots; windowStart is kept on
     * multiples of this value.
     */
    private static final int SLOT_SECONDS = 1800;
    private static final int WINDOW_SECONDS = SLOT_SECONDS * 4;
    /**
     * Byte budget handed to BitmapCache for channel logos.
     */
    private static final int LOGO_CACHE_BYTES = 8 * 1024 * 1024;

    /**
     * The paints are shared by every draw step, and each step sets the size, colour, typeface or
     * shader it needs, so a setting one step leaves behind carries into the next step unless it is
     * reset.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public final TextPaint subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scratch rectangle reused for every shape, so it is only valid until the next set() call.
     */
    public final RectF rect = new RectF();

    /**
     * 12-hour times without a marker, used for later slot labels, block times and the now badge;
     * timeFormatAmPm adds the marker and is used for the first slot label.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm", Locale.getDefault());

    public final SimpleDateFormat timeFormatAmPm = new SimpleDateFormat("h:mm a", Locale.getDefault());

    public GuideActivity guideActivity;

    /**
     * Epoch seconds at the left edge of the programme area; the navigation code only moves it in
     * whole slots and never earlier than the slot holding the current time.
     */
    public long windowStart;

    /**
     * Reference time used by selectCurrentProgramme to pick which programme of the selected
     * channel is highlighted.
     */
    public long selectedTime;

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Two threads for schedule requests and three for logo requests, kept apart so slow logo
     * downloads do not hold up schedules.
     */
    public final ExecutorService scheduleExecutor = Executors.newFixedThreadPool(2);

    public final ExecutorService logoExecutor = Executors.newFixedThreadPool(3);

    public final BitmapCache bitmapCache = new BitmapCache(LOGO_CACHE_BYTES, 0);

    /**
     * add() returns false for a URL or channel already present, which is how onDraw queues each
     * request only once.
     */
    public final HashSet pendingLogos = new HashSet<>();

    public final HashSet pendingSchedules = new HashSet<>();

    /**
     * Channel objects in display order; selectedIndex and topIndex index into this list.
     */
    public ArrayList channels = new ArrayList<>();

    public String groupName = "";

    public int selectedIndex = 0;

    /**
     * Index of the first channel row drawn; clampScroll keeps it between 0 and channels.size()
     * minus visibleRows().
     */
    public int topIndex = 0;

    /**
     * Index into the selected channel's programmes, or -1 when none is chosen.
     */
    public int selectedProgramme = -1;

    /**
     * Touch anchor from ACTION_DOWN; drags move it forward so later moves are measured from the
     * last step taken.
     */
    public float downX;

    public float downY;

    public GuideView(GuideActivity activity) {
        super(activity);
        setFocusable(true);
        setFocusableInTouchMode(true);
        titlePaint.setColor(0xffece9f6);
        subtitlePaint.setColor(0xff9a93b3);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Floors the current time to its half-hour slot, e.g. 3,700 s becomes (3700 / 1800) * 1800
        // = 3,600 s.
        windowStart = (nowSeconds() / SLOT_SECONDS) * SLOT_SECONDS;
        selectedTime = nowSeconds();
        // onDetachedFromWindow clears this pending RefreshTask together with anything else posted
        // to the handler.
        handler.postDelayed(new RefreshTask(0, this), 30_000L);
    }

    /**
     * Scroll is clamped first so the row being drawn is on screen, then the programme is chosen
     * for that row before the redraw and the info update read it.
     */
    public final void refresh() {
        clampScroll();
        selectCurrentProgramme();
        invalidate();
        updateInfo(true);
    }

    /**
     * Returns null when the list is empty or the index is out of range, and every caller checks
     * for that.
     */
    public final Channel getSelectedChannel() {
        return selectedIndex >= 0 && selectedIndex < channels.size()
            ? (Channel) channels.get(selectedIndex)
            : null;
    }

    // One percent of the view width; every size in the guide scales from it.
    public final float unit() {
        return getWidth() / 100f;
    }

    /**
     * Counts whole rows that fit below the header; e.g. width 1920 gives unit 19.2, so height 1080
     * gives (1080 - 49.92 - 19.2) / (84.48 + 6.72) = 11.08, which is 11 rows. The result is never
     * below 1.
     */
    public final int visibleRows() {
        float top = unit() * 2.6f;
        float bottom = unit();
        float rowHeight = unit() * 4.4f;
        float gap = unit() * 0.35f;
        return Math.max(1, (int) ((getHeight() - top - bottom) / (rowHeight + gap)));
    }

    /**
     * Scrolls just far enough to bring selectedIndex into view, then bounds topIndex; e.g. 11
     * rows, 30 channels, selected 15 and top 0 give top 15 - 11 + 1 = 5. With fewer channels than
     * rows, top becomes 0.
     */
    public final void clampScroll() {
        int rows = visibleRows();
        if (selectedIndex < topIndex) {
            topIndex = selectedIndex;
        }
        if (selectedIndex >= topIndex + rows) {
            topIndex = selectedIndex - rows + 1;
        }
        topIndex = Math.max(0, Math.min(topIndex, Math.max(0, channels.size() - rows)));
    }

    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    // Maps a time in seconds onto the x axis of the visible two-hour window.
    public final float timeToX(long time) {
        // The left offset equals onDraw's contentLeft (channel column plus gap), so blocks line up
        // with the grid; e.g. width 1920 puts windowStart + 3600 at 408.96 + 3600 * 1511.04 / 7200
        // = 1164.48. Times before windowStart map left of the offset, which onDraw clamps.
        float labels = unit() * 21f + unit() * 0.3f;
        float usableWidth = getWidth() - labels;
        return labels + ((time - windowStart) * usableWidth) / WINDOW_SECONDS;
    }


    /**
     * Paints one programme cell as a rounded fill and outline, a one-line title, an optional LIVE
     * badge just after the title, and an optional detail line below. It changes the shared paints
     * as it goes.
     */
    public final void drawProgrammeBlock(
        Canvas canvas,
        float left,
        float top,
        float right,
        float bottom,
        boolean selected,
        boolean past,
        String titleText,
        String detailText,
        boolean live
    ) {
        float unit = unit();
        rect.set(left, top, right, bottom);
        // Selected cells get a purple gradient; the shader is cleared at once after the fill so
        // the outline and the badge below are drawn flat.
        if (selected) {
            fillPaint.setColor(0xffffffff);
            fillPaint.setShader(new LinearGradient(
                left,
                top,
                right,
                bottom,
                0xff7c3aed,
                0xff5b2bd6,
                Shader.TileMode.CLAMP
            ));
        } else {
            fillPaint.setShader(null);
            // Finished programmes get a fainter translucent white than current or future ones.
            fillPaint.setColor(past ? 0x08ffffff : 0x0effffff);
        }
        canvas.drawRoundRect(rect, unit * 0.5f, unit * 0.5f, fillPaint);
        fillPaint.setShader(null);
        strokePaint.setColor(selected ? 0x99ffffff : 0x14ffffff);
        strokePaint.setStrokeWidth(Math.max(1f, unit * 0.08f));
        canvas.drawRoundRect(rect, unit * 0.5f, unit * 0.5f, strokePaint);

        float padding = unit * 0.8f;
        float liveAllowance;
        // When live, the title width is reduced by the badge text width plus padding so the title
        // and badge share the line.
        if (live) {
            subtitlePaint.setTextSize(unit * 0.75f);
            subtitlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            liveAllowance = subtitlePaint.measureText("LIVE") + padding;
        } else {
            liveAllowance = 0f;
        }
        float textLeft = left + padding;
        float textWidth = right - left - padding * 2f - liveAllowance;

        titlePaint.setTextSize(unit * 1.1f);
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL));
        titlePaint.setColor(past && !selected ? 0x88ece9f6 : selected ? 0xffffffff : 0xffece9f6);
        // Without a detail line the title sits at 60% of the cell height; otherwise it moves up to
        // 45% to leave room for the detail at 78%.
        float titleBaseline = detailText.isEmpty()
            ? top + (bottom - top) * 0.60f
            : top + (bottom - top) * 0.45f;
        drawTruncatedText(canvas, titlePaint, titleText, textLeft, titleBaseline, textWidth);

        if (live) {
            // Measures the title as actually drawn (possibly ellipsized), so the badge starts half
            // a unit after the visible text rather than after the full string.
            float titleUsed = Math.min(textWidth, titlePaint.measureText(
                TextUtils.ellipsize(titleText, titlePaint, textWidth, TextUtils.TruncateAt.END).toString()
            ));
            float badgeLeft = textLeft + titleUsed + unit * 0.5f;
            float badgeRight = badgeLeft + liveAllowance;
            // The badge is left out when it would run past the cell's right edge.
            if (badgeRight < right) {
                rect.set(
                    badgeLeft,
                    titleBaseline - unit * 0.95f,
                    badgeRight - unit * 0.2f,
                    titleBaseline + unit * 0.15f
                );
                fillPaint.setColor(0xffff4d5e);
                canvas.drawRoundRect(rect, unit * 0.25f, unit * 0.25f, fillPaint);
                subtitlePaint.setColor(0xffffffff);
                canvas.drawText("LIVE", badgeLeft + unit * 0.3f, titleBaseline - unit * 0.12f, subtitlePaint);
            }
            // Restores the plain typeface so the bold set for the badge does not reach later
            // subtitle text.
            subtitlePaint.setTypeface(Typeface.DEFAULT);
        }

        if (!detailText.isEmpty()) {
            subtitlePaint.setTextSize(unit * 0.9f);
            subtitlePaint.setColor(selected ? 0xffe8defe : 0xff9a93b3);
            // The detail line gets the full inner width because the LIVE badge sits on the title
            // line only.
            drawTruncatedText(
                canvas,
                subtitlePaint,
                detailText,
                textLeft,
                top + (bottom - top) * 0.78f,
                right - left - padding * 2f
            );
        }
    }

    public static void drawTruncatedText(
        Canvas canvas,
        TextPaint paint,
        String value,
        float x,
        float y,
        float width
    ) {
        // Null text or a width of zero or less draws nothing; otherwise text too long for the
        // width ends with an ellipsis.
        if (value == null || width <= 0f) {
            return;
        }
        CharSequence text = TextUtils.ellipsize(value, paint, width, TextUtils.TruncateAt.END);
        canvas.drawText(text, 0, text.length(), x, y, paint);
    }

    /**
     * Scans the list in order and takes the first programme that is running at the reference time,
     * or the first one starting after it but before the window ends; otherwise it leaves -1. The
     * reference time is at least windowStart, e.g. selectedTime 3,000 with windowStart 3,600 tests
     * 3,600, so a show running from 3,000 to 4,200 is picked.
     */
    public final void selectCurrentProgramme() {
        Channel channel = getSelectedChannel();
        selectedProgramme = -1;
        if (channel == null || channel.programmes == null) {
            return;
        }
        long current = Math.max(selectedTime, windowStart);
        for (int i = 0; i < channel.programmes.size(); i++) {
            Programme programme = (Programme) channel.programmes.get(i);
            if (programme.end > current && programme.start <= current) {
                selectedProgramme = i;
                return;
            }
            if (programme.start > current && programme.start < windowStart + WINDOW_SECONDS) {
                selectedProgramme = i;
                return;
            }
        }
    }

    /**
     * Moves the highlight by delta programmes. Stepping back past what is still on air hands
     * control to guideActivity.openGuide(), and stepping past the last programme pages the window
     * forward.
     */
    public final void stepProgramme(int delta) {
        Channel channel = getSelectedChannel();
        if (channel == null) {
            return;
        }
        long now = nowSeconds();
        long currentSlot = (now / SLOT_SECONDS) * SLOT_SECONDS;
        // With no programme to step from, the window moves by one slot and is floored at the
        // current slot; e.g. currentSlot 3,600, windowStart 5,400, delta -1 gives 3,600, and a
        // further step back opens the guide.
        if (channel.programmes == null || channel.programmes.isEmpty() || selectedProgramme < 0) {
            if (delta < 0 && windowStart <= currentSlot) {
                if (guideActivity != null) {
                    guideActivity.openGuide();
                }
                return;
            }
            windowStart = Math.max(currentSlot, windowStart + delta * (long) SLOT_SECONDS);
            selectedTime = Math.max(now, windowStart);
            selectCurrentProgramme();
        } else {
            int next = selectedProgramme + delta;
            // A step back to before the first programme, or to one that has already ended, opens
            // the guide instead of showing the past.
            if (delta < 0 && (next < 0 || ((Programme) channel.programmes.get(next)).end <= now)) {
                if (guideActivity != null) {
                    guideActivity.openGuide();
                }
                return;
            }
            // Past the end of the list, selectedProgramme stays as it is and only the window and
            // selectedTime advance one slot.
            if (next >= channel.programmes.size()) {
                windowStart += SLOT_SECONDS;
                selectedTime = windowStart;
            } else {
                selectedProgramme = next;
                Programme selected = (Programme) channel.programmes.get(next);
                selectedTime = Math.max(selected.start, now);
                // Pages forward until the programme starts before the last half slot of the
                // window; e.g. windowStart 3,600 and start 10,000 reach the limit 3,600 + 7,200 -
                // 900 = 9,900, so the window moves once to 5,400.
                while (selected.start >= windowStart + WINDOW_SECONDS - SLOT_SECONDS / 2) {
                    windowStart += SLOT_SECONDS;
                }
                // Pages back while the programme (or now, if later) is left of the window, but
                // never earlier than the current slot.
                while (Math.max(selected.start, now) < windowStart && windowStart > currentSlot) {
                    windowStart -= SLOT_SECONDS;
                }
            }
        }
        invalidate();
        updateInfo(false);
    }

    /**
     * Pushes the selected channel and programme into the activity's labels, live badge and
     * progress frame. It saves the row under "guide_row" in the "aio_panel" preferences on each
     * call that has a channel, and with animate set it may schedule a preview task.
     */
    public final void updateInfo(boolean animate) {
        GuideActivity activity = guideActivity;
        if (activity == null) {
            return;
        }
        Channel channel = getSelectedChannel();
        Programme programme = channel == null
            || channel.programmes == null
            || selectedProgramme < 0
            || selectedProgramme >= channel.programmes.size()
            ? null
            : (Programme) channel.programmes.get(selectedProgramme);
        if (channel == null) {
            activity.liveLabel.setText("");
            activity.programTitle.setText("No channels");
            activity.subtitleView.setText("");
            activity.descriptionView.setText("");
            activity.liveBadge.setVisibility(View.GONE);
            activity.progressFrame.setVisibility(View.INVISIBLE);
            return;
        }
        activity.getSharedPreferences("aio_panel", Context.MODE_PRIVATE)
            .edit()
            .putInt("guide_row", activity.guideView.selectedIndex)
            .apply();
        long now = nowSeconds();
        activity.liveLabel.setText(
            (channel.number.isEmpty() ? "" : channel.number + " · ") + channel.name
        );
        if (programme == null) {
            activity.programTitle.setText(channel.name);
            activity.subtitleView.setText("");
            // A null list means the schedule has not arrived yet, while an empty list means the
            // channel has no data.
            activity.descriptionView.setText(
                channel.programmes == null ? "Loading the guide…" : "No programme information for this channel."
            );
            activity.liveBadge.setVisibility(View.GONE);
            activity.progressFrame.setVisibility(View.INVISIBLE);
        } else {
            boolean live = programme.start <= now && programme.end > now;
            activity.programTitle.setText(programme.title);
            String start = activity.timeFormat.format(new Date(programme.start * 1000L));
            String end = activity.timeAmPmFormat.format(new Date(programme.end * 1000L));
            // Minutes left when live, otherwise minutes until the start; a programme that has
            // ended gives a negative value, so no suffix is shown. Integer division truncates,
            // e.g. 5,700 s gives 95 minutes, shown as "starts in 1 h 35 min".
            long minutes = ((live ? programme.end : programme.start) - now) / 60;
            activity.subtitleView.setText(
                start + " – " + end + (live ? " · " + minutes + " min left" : !live && minutes > 0 ? " · starts in " + (minutes >= 60 ? (minutes / 60) + " h " + (minutes % 60) : minutes) + " min" : "")
            );
            activity.descriptionView.setText(programme.description);
            activity.liveBadge.setVisibility(live ? View.VISIBLE : View.GONE);
            activity.progressFrame.setVisibility(live ? View.VISIBLE : View.INVISIBLE);
            if (live) {
                // Fraction of the programme already aired, from 0 to 1; the max(1, …) keeps a
                // zero-length programme from dividing by zero.
                float progress = (float) (now - programme.start) / (float) Math.max(1, programme.end - programme.start);
                activity.progressFrame.post(
                    new ProgressUpdate(activity, progress)
                );
            }
        }
        // Any earlier pending preview is removed before the new one is posted, so only the latest
        // selection's preview runs.
        if (animate && !activity.rowChanged && activity.fullscreen) {
            if (activity.hideInfoTask != null) {
                activity.handler.removeCallbacks(activity.hideInfoTask);
            }
            activity.handler.postDelayed(
                activity.hideInfoTask = new PreviewTask(activity, channel, 1),
                activity.fullscreen ? 0L : 700L
            );
        }
    }

    /**
     * Wraps at both ends; e.g. 10 channels, index 0 and delta -1 give (0 - 1 + 10) % 10 = 9.
     * Adding the size keeps the result non-negative for any delta down to -size.
     */
    public final void moveSelection(int delta) {
        if (channels.isEmpty()) {
            return;
        }
        selectedIndex = (selectedIndex + delta + channels.size()) % channels.size();
        clampScroll();
        selectCurrentProgramme();
        invalidate();
        updateInfo(true);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // These layout sizes must match visibleRows, timeToX and the hit tests in onTouchEvent, or
        // taps and drawing drift apart.
        float unit = unit();
        float rowHeight = unit * 4.4f;
        float rowGap = unit * 0.35f;
        float channelWidth = unit * 21f;
        float headerHeight = unit * 2.6f;
        float contentLeft = channelWidth + unit * 0.3f;
        int rows = visibleRows();
        long now = nowSeconds();

        titlePaint.setTextSize(unit * 1.15f);
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        subtitlePaint.setTextSize(unit);
        subtitlePaint.setTypeface(Typeface.DEFAULT);
        float headerBaseline = headerHeight * 0.68f;
        subtitlePaint.setColor(0xff9a93b3);
        canvas.drawText("◀", unit * 0.4f, headerBaseline, subtitlePaint);
        drawTruncatedText(
            canvas,
            titlePaint,
            groupName,
            unit * 1.8f,
            headerBaseline,
            channelWidth - unit * 4f
        );
        // The right arrow follows the visible part of the group name, capped at the same width
        // drawTruncatedText was given.
        float groupTextWidth = titlePaint.measureText(groupName);
        canvas.drawText(
            "▶",
            unit * 1.8f + Math.min(channelWidth - unit * 4f, groupTextWidth) + unit * 0.7f,
            headerBaseline,
            subtitlePaint
        );

        // One tick and label per slot; only the first label carries the am/pm marker.
        for (int slot = 0; slot < WINDOW_SECONDS / SLOT_SECONDS; slot++) {
            long tick = windowStart + slot * (long) SLOT_SECONDS;
            float x = timeToX(tick);
            fillPaint.setColor(0x14ffffff);
            canvas.drawRect(x, headerHeight * 0.2f, x + Math.max(1f, unit * 0.08f), headerHeight, fillPaint);
            subtitlePaint.setColor(0xff9a93b3);
            // The label is skipped where the "now" badge would cover it.
            boolean overlapsLabel = now >= windowStart && now <= windowStart + WINDOW_SECONDS
                ? timeToX(now) > x - unit * 3f && timeToX(now) < x + unit * 6f
                : false;
            if (!overlapsLabel) {
                String label = slot == 0 ? timeFormatAmPm.format(new Date(tick * 1000L)) : timeFormat.format(new Date(tick * 1000L));
                canvas.drawText(label, x + unit * 0.5f, headerBaseline, subtitlePaint);
            }
        }

        float gridTop = headerHeight + unit * 0.4f;
        // Draws at most visibleRows() rows from topIndex and stops at the end of the list.
        for (int row = topIndex; row < Math.min(channels.size(), topIndex + rows); row++) {
            Channel channel = (Channel) channels.get(row);
            float top = gridTop + (row - topIndex) * (rowHeight + rowGap);
            float bottom = top + rowHeight;
            boolean selected = row == selectedIndex;
            // A channel with a null schedule queues one ScheduleTask the first time it is drawn;
            // later frames find it already in pendingSchedules.
            if (channel.programmes == null && pendingSchedules.add(channel)) {
                ScheduleTask task = new ScheduleTask(this, getContext().getApplicationContext(), channel, 1);
                scheduleExecutor.execute(task);
            }
            rect.set(0f, top, channelWidth, bottom);
            fillPaint.setShader(null);
            fillPaint.setColor(selected ? 0xcc34265a : 0xa0201834);
            canvas.drawRoundRect(rect, unit * 0.6f, unit * 0.6f, fillPaint);
            if (selected) {
                strokePaint.setColor(0x66a855f7);
                strokePaint.setStrokeWidth(unit * 0.12f);
                canvas.drawRoundRect(rect, unit * 0.6f, unit * 0.6f, strokePaint);
            }
            subtitlePaint.setColor(0xff9a93b3);
            subtitlePaint.setTextSize(unit);
            // Falls back to the 1-based row number and right-aligns it so its text ends 3 units
            // from the left.
            String number = channel.number.isEmpty() ? String.valueOf(row + 1) : channel.number;
            canvas.drawText(
                number,
                unit * 3f - subtitlePaint.measureText(number),
                top + rowHeight * 0.62f,
                subtitlePaint
            );

            float logoSize = rowHeight * 0.62f;
            float logoLeft = unit * 3.6f;
            float logoTop = top + (rowHeight - logoSize) / 2f;
            Bitmap logo = null;
            if (channel.logoUrl != null && !channel.logoUrl.isEmpty()) {
                logo = (Bitmap) bitmapCache.get(channel.logoUrl);
                // Only an uncached URL not already pending queues a LogoTask; until the bitmap is
                // in the cache a placeholder is drawn.
                if (logo == null && pendingLogos.add(channel.logoUrl)) {
                    LogoTask task = new LogoTask(this, channel.logoUrl, 7);
                    logoExecutor.execute(task);
                }
            }
            rect.set(logoLeft, logoTop, logoLeft + logoSize, logoTop + logoSize);
            if (logo != null) {
                // Fits the logo inside the square, keeps its aspect ratio and centres it; e.g.
                // 200x100 in a 52 px square scales by 0.26 to 52x26 with 13 px above and below.
                float scale = Math.min(logoSize / logo.getWidth(), logoSize / logo.getHeight());
                float width = logo.getWidth() * scale;
                float height = logo.getHeight() * scale;
                rect.set(
                    logoLeft + (logoSize - width) / 2f,
                    logoTop + (logoSize - height) / 2f,
                    logoLeft + (logoSize + width) / 2f,
                    logoTop + (logoSize + height) / 2f
                );
                canvas.drawBitmap(logo, null, rect, null);
            } else {
                fillPaint.setColor(0xff3b2a66);
                canvas.drawRoundRect(rect, unit * 0.5f, unit * 0.5f, fillPaint);
                subtitlePaint.setColor(0xffffffff);
                subtitlePaint.setTextSize(unit * 0.85f);
                // The placeholder shows the first two letters or digits of the name in upper case;
                // names with fewer than two such characters show whatever remains, which may be
                // empty.
                String label = channel.name.replaceAll("[^A-Za-z0-9]", "");
                if (label.length() >= 2) {
                    label = label.substring(0, 2).toUpperCase(Locale.ROOT);
                }
                canvas.drawText(label, logoLeft + (logoSize - subtitlePaint.measureText(label)) / 2f, logoTop + logoSize * 0.62f, subtitlePaint);
            }

            titlePaint.setTextSize(unit * 1.15f);
            titlePaint.setTypeface(selected ? Typeface.create(Typeface.DEFAULT, Typeface.BOLD) : Typeface.DEFAULT);
            titlePaint.setColor(selected ? 0xffffffff : 0xffece9f6);
            drawTruncatedText(
                canvas,
                titlePaint,
                channel.name,
                logoLeft + logoSize + unit * 0.9f,
                top + rowHeight * 0.62f,
                channelWidth - (logoLeft + logoSize + unit * 1.6f)
            );

            // Clipping to the programme area keeps blocks that start before the window from
            // painting over the channel column; restore() at the end of the row undoes it.
            canvas.save();
            canvas.clipRect(contentLeft, top, getWidth(), bottom);
            boolean drawnProgramme = false;
            if (channel.programmes != null) {
                for (int i = 0; i < channel.programmes.size(); i++) {
                    Programme programme = (Programme) channel.programmes.get(i);
                    if (programme.end <= windowStart || programme.start >= windowStart + WINDOW_SECONDS) {
                        continue;
                    }
                    drawnProgramme = true;
                    // Each block is inset 0.12 unit on both sides to leave a gap between
                    // neighbours, and slivers under 0.3 unit are skipped without bringing back the
                    // fallback block.
                    float blockLeft = Math.max(contentLeft, timeToX(programme.start)) + unit * 0.12f;
                    float blockRight = Math.min(getWidth(), timeToX(programme.end)) - unit * 0.12f;
                    if (blockRight - blockLeft < unit * 0.3f) {
                        continue;
                    }
                    boolean programmeSelected = selected && i == selectedProgramme;
                    // The LIVE badge appears only on the highlighted programme of the selected
                    // row, and only while it is on air.
                    boolean programmeLive = programme.start <= now
                        && programme.end > now
                        && programmeSelected;
                    drawProgrammeBlock(
                        canvas,
                        blockLeft,
                        top,
                        blockRight,
                        bottom,
                        programmeSelected,
                        programme.end <= now,
                        programme.title,
                        timeFormat.format(new Date(programme.start * 1000L))
                            + " – "
                            + timeFormat.format(new Date(programme.end * 1000L)),
                        programmeLive
                    );
                }
            }
            // When nothing overlaps the window, one full-width block shows either a loading or a
            // no-data message.
            if (!drawnProgramme) {
                String fallback = channel.programmes == null ? "Loading…" : "No programme information";
                drawProgrammeBlock(
                    canvas,
                    contentLeft + unit * 0.12f,
                    top,
                    getWidth() - unit * 0.12f,
                    bottom,
                    selected,
                    false,
                    fallback,
                    "",
                    false
                );
            }
            canvas.restore();
        }

        // The now marker is drawn only while the current time falls inside the window.
        if (now >= windowStart && now <= windowStart + WINDOW_SECONDS) {
            float x = timeToX(now);
            // The line reaches the bottom of the last drawn row, e.g. 11 visible rows but 4
            // channels left from topIndex stop it after 4 rows. It is never shorter than twice the
            // header height.
            float bottom = gridTop + (rowHeight + rowGap) * Math.min(rows, channels.size() - topIndex);
            fillPaint.setShader(null);
            fillPaint.setColor(0xfff5c542);
            canvas.drawRect(x - unit * 0.09f, headerHeight * 0.9f, x + unit * 0.09f, Math.max(bottom, headerHeight * 2f), fillPaint);
            subtitlePaint.setTextSize(unit * 0.85f);
            subtitlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            String label = timeFormat.format(new Date(now * 1000L));
            float badgeWidth = subtitlePaint.measureText(label) + unit * 0.9f;
            // The badge reuses the yellow fill just set for the line, and its text is drawn in
            // dark ink on top.
            rect.set(x - badgeWidth / 2f, headerHeight * 0.05f, x + badgeWidth / 2f, headerHeight * 0.85f);
            canvas.drawRoundRect(rect, unit * 0.3f, unit * 0.3f, fillPaint);
            subtitlePaint.setColor(0xff1a1300);
            canvas.drawText(label, x - badgeWidth / 2f + unit * 0.45f, headerHeight * 0.62f, subtitlePaint);
            subtitlePaint.setTypeface(Typeface.DEFAULT);
        }

        if (channels.isEmpty()) {
            titlePaint.setTextSize(unit * 1.4f);
            titlePaint.setColor(0xff9a93b3);
            String text = "No channels in this group. Press ◀ to choose another group.";
            canvas.drawText(
                text,
                (getWidth() - titlePaint.measureText(text)) / 2f,
                gridTop + rowHeight * 2f,
                titlePaint
            );
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // shutdownNow interrupts running requests, and a shut-down executor rejects any later
        // execute() call.
        handler.removeCallbacksAndMessages(null);
        scheduleExecutor.shutdownNow();
        logoExecutor.shutdownNow();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - downX;
            // A horizontal drag over the programme area pages the time window.
            if (downX > unit() * 21f && Math.abs(dx) > unit() * 8f && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                long current = nowSeconds();
                long currentSlot = (current / SLOT_SECONDS) * SLOT_SECONDS;
                // Dragging left (dx < 0) shows later times, and the window never goes before the
                // current slot. Resetting downX lets each further 8 units of drag page again.
                windowStart = Math.max(currentSlot, windowStart + (dx < 0 ? SLOT_SECONDS : -SLOT_SECONDS));
                selectedTime = Math.max(current, windowStart);
                downX = event.getX();
                selectCurrentProgramme();
                invalidate();
                updateInfo(false);
                return true;
            }
            float dy = event.getY() - downY;
            // Vertical drags scroll only topIndex; the selected row stays the same and may leave
            // the screen.
            if (Math.abs(dy) > unit() * 4.4f) {
                float rowHeight = unit() * 4.4f;
                float rowGap = unit() * 0.35f;
                // Truncated toward zero, and dragging up (negative dy) scrolls down the list. The
                // part of the drag short of a whole row carries over to the next move.
                int delta = (int) (-dy / (rowHeight + rowGap));
                topIndex = Math.max(
                    0,
                    Math.min(topIndex + delta, Math.max(0, channels.size() - visibleRows()))
                );
                // E.g. a row pitch of 91.2 px and dy = -200 give delta 2, and downY drops by 182.4
                // so the next move starts from -17.6.
                downY -= delta * (rowHeight + rowGap);
                invalidate();
                return true;
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A tap is any release within 2 units of the anchor on both axes; a drag that moved
            // the anchor is measured from where it stopped.
            if (Math.abs(event.getX() - downX) < unit() * 2f && Math.abs(event.getY() - downY) < unit() * 2f) {
                // A tap on the group name area in the header opens the guide rather than choosing
                // a row.
                if (event.getY() < unit() * 2.6f && event.getX() < unit() * 21f) {
                    if (guideActivity != null) {
                        guideActivity.openGuide();
                    }
                    return true;
                } else {
                    // Uses the same layout as onDraw, with the grid starting 3 units down; e.g.
                    // unit 19.2 and y = 300 give (300 - 57.6) / 91.2 = 2.66, which is row topIndex
                    // + 2.
                    int row = topIndex + (int) ((event.getY() - unit() * 2.6f - unit() * 0.4f) / (unit() * 4.4f + unit() * 0.35f));
                    if (row >= 0 && row < channels.size()) {
                        // A first tap only selects the row and refreshes; a second tap on the same
                        // row asks the activity to show that channel.
                        boolean alreadySelected = row == selectedIndex;
                        selectedIndex = row;
                        if (alreadySelected && guideActivity != null) {
                            guideActivity.showChannel(getSelectedChannel());
                        } else {
                            refresh();
                        }
                    }
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

}
