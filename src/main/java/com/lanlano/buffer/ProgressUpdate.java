package com.lanlano.buffer;

import android.view.ViewGroup;

import com.lanlano.iboaio.guide.GuideActivity;

/** Sizes the live programme's progress bar to a fraction (0..1) of its track, after layout. */
public final class ProgressUpdate implements Runnable {
    public final GuideActivity activity;
    public final float progress;

    public ProgressUpdate(GuideActivity activity, float progress) {
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public void run() {
        ViewGroup.LayoutParams lp = activity.progressBar.getLayoutParams();
        lp.width = (int) (activity.progressFrame.getWidth() * Math.max(0f, Math.min(1f, progress)));
        activity.progressBar.setLayoutParams(lp);
    }
}
