package com.lanlano.buffer;

import android.content.Context;

/** Kind 1: loads one channel's schedule off the main thread (Task kind 1 posts it back). */
public final class ScheduleTask implements Runnable {
    public final GuideView guide;
    public final Context context;
    public final Channel channel;
    public final int kind;

    public ScheduleTask(GuideView guide, Context context, Channel channel, int kind) {
        this.guide = guide;
        this.context = context;
        this.channel = channel;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) new Task(guide, context, channel, 1).run();
    }
}
