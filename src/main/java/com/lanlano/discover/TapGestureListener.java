package com.lanlano.discover;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        float x = e.getX() / Math.max(1, this.val$root.getWidth());
        if (x < 0.35f) this.this$0.seekBy(-10000);
        else if (x > 0.65f) this.this$0.seekBy(30000);
        else this.this$0.togglePlayPause();
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        this.this$0.setControlsVisible(!this.this$0.isControlsVisible());
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    final PlayerActivity this$0;

    final FrameLayout val$root;

    public TapGestureListener(PlayerActivity this$0, FrameLayout root) {
        super();
        this.this$0 = this$0;
        val$root = root;
    }
}
