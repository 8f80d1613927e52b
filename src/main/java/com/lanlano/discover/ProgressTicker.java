package com.lanlano.discover;

import com.lanlano.buffer.UiHelper;

class ProgressTicker implements Runnable {
    @Override
    public void run() {
        this.this$0.updateProgress();
        UiHelper.MAIN.postDelayed(this, 500);
    }

    final PlayerActivity this$0;

    public ProgressTicker(PlayerActivity this$0) {
        this.this$0 = this$0;
    }
}
