// Stands in for the media engine's analytics collector: the player it watches and its queue tracker.
package com.lanlano.buffer;

public final class PlaybackAnalytics {
    public final PlayerHandle player;
    public final PeriodQueueTracker queueTracker = new PeriodQueueTracker();

    public PlaybackAnalytics(PlayerHandle player) {
        this.player = player;
    }
}
