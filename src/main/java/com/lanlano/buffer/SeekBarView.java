/*
 * Draws the seek bar as three rounded bars stacked in paint order: the full track, then the
 * buffered fraction, then the played fraction, plus a thumb at the played end while the view has
 * focus. A touch turns its x position into a fraction of the track and stores it in progress. DOWN
 * and MOVE report that fraction to the listener as a preview, and UP reports it as final. The
 * dragging flag is true from the first DOWN or MOVE until UP or CANCEL.
 */
package com.lanlano.buffer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * The player's seek bar: track, buffered part and played part, with a thumb while focused. Dragging
 * previews the time through the listener; lifting the finger seeks there.
 */
public final class SeekBarView extends View {
    /**
     * Both values are fractions of the track width. Only touches clamp progress to 0..1; values
     * set from outside are drawn as given.
     */
    public float progress, buffered;
    public boolean dragging;
    public PlayerComponents listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SeekBarView(Context context) {
        super(context);
        setFocusable(true);
    }

    /**
     * The 9dp inset on each side is wider than the 8dp thumb radius, so the thumb stays inside the
     * view at progress 0 and 1.
     */
    private float pad() {
        return 9 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = getResources().getDisplayMetrics().density;
        // h is half the bar height and also its corner radius, which gives the bars pill-shaped
        // ends: 3dp when focused, 2dp otherwise.
        float left = pad(), w = getWidth() - 2 * left, cy = getHeight() / 2f, h = (isFocused() ? 3 : 2) * d;
        paint.setColor(0x40FFFFFF);
        canvas.drawRoundRect(left, cy - h, left + w, cy + h, h, h, paint);
        paint.setColor(0x80FFFFFF);
        canvas.drawRoundRect(left, cy - h, left + w * buffered, cy + h, h, h, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(left, cy - h, left + w * progress, cy + h, h, h, paint);
        if (isFocused()) canvas.drawCircle(left + w * progress, cy, 8 * d, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With a width of 200px at density 1, the inset is 9 and the track is 182, so x=100 gives
        // 91/182 = 0.5. Math.max(1f, ...) keeps a tiny or zero-width view from dividing by zero or
        // a negative.
        float f = Math.max(0f, Math.min(1f, (e.getX() - pad()) / Math.max(1f, getWidth() - 2 * pad())));
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                progress = f;
                // The listener must be set before any touch reaches the view.
                listener.seekPreview(f, false);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                dragging = false;
                progress = f;
                listener.seekPreview(f, true);
                invalidate();
                return true;
            // A cancelled gesture seeks nowhere and leaves progress at the last previewed
            // fraction, without a redraw.
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return super.onTouchEvent(e);
    }
}
