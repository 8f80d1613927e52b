package com.lanlano.buffer;

import android.view.View;
import android.view.ViewGroup;

/** Removes BgSync's "Playlist updated" card from the screen's content once its time is up. */
public final class BannerDismisser implements Runnable {
    public final View card;
    public final ViewGroup content;

    public BannerDismisser(View card, ViewGroup content) {
        this.card = card;
        this.content = content;
    }

    @Override
    public void run() {
        content.removeView(card);
    }
}
