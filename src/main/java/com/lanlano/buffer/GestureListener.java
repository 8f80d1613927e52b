package com.lanlano.buffer;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lanlano.iboaio.guide.GuideActivity;

/**
 * Touch on the video: a tap in the split view watches the selected channel full screen, a tap in
 * full screen shows the info bar; a vertical swipe in full screen changes the channel.
 */
public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public final GuideActivity activity;

    public GestureListener(GuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (activity.fullscreen) {
            activity.showProgramInfo();
        } else {
            Channel c = activity.guideView.getSelectedChannel();
            if (c != null) activity.showChannel(c);
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        if (!activity.fullscreen || e1 == null || Math.abs(vy) <= Math.abs(vx)) return false;
        // Swiping up goes to the next channel, as on a remote's Down.
        activity.guideView.moveSelection(vy < 0 ? 1 : -1);
        activity.showProgramInfo();
        return true;
    }
}
