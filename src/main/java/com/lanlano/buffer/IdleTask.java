package com.lanlano.buffer;

import com.lanlano.iboaio.Aio;

/**
 * Kind 7: runs 2 s after the tracker saw a pause with no resume since, and reports that the app
 * left the screen.
 */
public final class IdleTask implements Runnable {
    public final int kind;
    public final ActivityTracker tracker;

    public IdleTask(int kind, ActivityTracker tracker) {
        this.kind = kind;
        this.tracker = tracker;
    }

    @Override public void run() {
        if (kind != 7 || tracker.currentActivity != null) return;
        Aio.mainHandler.removeCallbacks(tracker.reportRunnable);
        tracker.sendReport("off", tracker.lastSection);
        tracker.away = true;
    }
}
