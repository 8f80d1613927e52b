/*
 * Refreshes the activity's progress every 500 ms on the main handler; each run reposts itself, so
 * a single post starts the loop.
 */
package com.lanlano.discover;

import com.lanlano.buffer.UiHelper;

class ProgressTicker implements Runnable {
    @Override
    public void run() {
        this.activity.updateProgress();
        UiHelper.MAIN.postDelayed(this, 500);
    }

    final PlayerActivity activity;

    public ProgressTicker(PlayerActivity activity) {
        this.activity = activity;
    }
}
