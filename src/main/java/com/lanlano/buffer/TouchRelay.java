package com.lanlano.buffer;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** Kind 0 hands every touch on the view to a gesture detector and consumes it; kind 1 (player) returns the detector's answer. */
public final class TouchRelay implements View.OnTouchListener {
    public final GestureDetector detector;
    public final int kind;

    public TouchRelay(GestureDetector detector, int kind) {
        this.detector = detector;
        this.kind = kind;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (kind == 1) return detector.onTouchEvent(event);
        if (kind != 0) return false;
        detector.onTouchEvent(event);
        return true;
    }
}
