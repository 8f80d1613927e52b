package com.lanlano.buffer;

import com.lanlano.discover.PlayerActivity;

/** Kind 0 hides the player controls, kind 1 applies the pending seek and hides its overlay. */
public final class DelayedAction implements Runnable {
    public final PlayerActivity activity;
    public final int kind;

    public DelayedAction(PlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) activity.setControlsVisible(false);
        else activity.clearSeek();
    }
}
