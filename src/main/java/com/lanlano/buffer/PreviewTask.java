package com.lanlano.buffer;

import com.lanlano.iboaio.guide.GuideActivity;

/**
 * Full-screen zapping: stands in for the info bar's hide task, so when the bar goes away the
 * channel browsed to with Up/Down starts playing (kind 1).
 */
public final class PreviewTask extends GuideTask {
    public final Channel channel;
    public final int mode;

    public PreviewTask(GuideActivity activity, Channel channel, int mode) {
        super(activity, 0);
        this.channel = channel;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 1 && activity.fullscreen && channel != null) activity.playChannel(channel);
        super.run();
    }
}
