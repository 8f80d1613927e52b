package com.lanlano.discover;

import android.text.Html;

import com.lanlano.buffer.A5;
import com.lanlano.buffer.UiHelper;

// Pushes the current external subtitle line onto the message view by playback position.
class SubtitleTicker implements Runnable {
    @Override
    public void run() {
        if (this.this$0.subtitleState == 2 && this.this$0.subtitleTask != null && this.this$0.isReady && this.this$0.player != null) {
            String html = this.this$0.subtitleTask.at(((A5) this.this$0.player).g_4() - this.this$0.startPosition);
            this.this$0.setMessage2(html == null ? null : Html.fromHtml(html));
        }
        UiHelper.MAIN.postDelayed(this, 120);
    }

    final PlayerActivity this$0;

    public SubtitleTicker(PlayerActivity this$0) {
        this.this$0 = this$0;
    }
}
