package com.lanlano.buffer;

import android.view.View;

import com.lanlano.iboaio.guide.GuideActivity;

/**
 * Posted jobs of the guide screen. Kind 0 hides the full-screen info bar, kind 1 hides the group
 * panel once its slide-out has ended, kind 2 ticks the clock (which schedules the next tick).
 */
public class GuideTask implements Runnable {
    public final GuideActivity activity;
    public final int kind;

    public GuideTask(GuideActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                activity.infoView.setVisibility(View.GONE);
                break;
            case 1:
                // A panel opened again during the slide stays visible.
                if (!activity.guideOpen) activity.groupPanel.setVisibility(View.GONE);
                break;
            case 2:
                if (!activity.isFinishing()) activity.updateClock();
                break;
            default:
                break;
        }
    }
}
