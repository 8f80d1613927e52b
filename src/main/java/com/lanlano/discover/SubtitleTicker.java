/*
 * Runs every 120 ms on the main handler and always reposts itself, even when it does nothing.
 */
package com.lanlano.discover;

import android.text.Html;

import com.lanlano.buffer.UiHelper;

// Pushes the current external subtitle line onto the message view by playback position.
class SubtitleTicker implements Runnable {
    @Override
    public void run() {
        if (this.activity.subtitleState == 2 && this.activity.subtitleTrack != null && this.activity.isReady && this.activity.player != null) {
            // The lookup time is the player's g_4() reading minus startPosition; a null line
            // clears the text.
            String html = this.activity.subtitleTrack.at(this.activity.player.g_4() - this.activity.startPosition);
            this.activity.setSubtitleText(html == null ? null : Html.fromHtml(html));
        }
        UiHelper.MAIN.postDelayed(this, 120);
    }

    final PlayerActivity activity;

    public SubtitleTicker(PlayerActivity activity) {
        this.activity = activity;
    }
}
