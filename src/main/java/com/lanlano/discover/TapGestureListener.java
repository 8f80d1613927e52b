/*
 * Turns taps on the root layout into player actions: a double tap seeks back 10 s in the left 35%
 * of the width, forward 30 s in the right 35%, and toggles play/pause in between.
 */
package com.lanlano.discover;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Math.max guards against a width of 0 before layout; a tap at x 300 on a 1000 px root
        // gives 0.3 and seeks back.
        float x = e.getX() / Math.max(1, this.root.getWidth());
        if (x < 0.35f) this.activity.seekBy(-10000);
        else if (x > 0.65f) this.activity.seekBy(30000);
        else this.activity.togglePlayPause();
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // A confirmed single tap flips the controls between shown and hidden.
        this.activity.setControlsVisible(!this.activity.isControlsVisible());
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event lets the detector receive the rest of the gesture.
        return true;
    }

    final PlayerActivity activity;

    final FrameLayout root;

    public TapGestureListener(PlayerActivity activity, FrameLayout root) {
        super();
        this.activity = activity;
        this.root = root;
    }
}
