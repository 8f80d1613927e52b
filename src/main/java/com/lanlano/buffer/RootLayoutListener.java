package com.lanlano.buffer;

import android.view.View;

import com.lanlano.discover.PlayerActivity;

/** Fits the video surface again whenever the player's root view is laid out. */
public final class RootLayoutListener implements View.OnLayoutChangeListener {
    public final PlayerActivity activity;

    public RootLayoutListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        activity.updateVideoAspect();
    }
}
