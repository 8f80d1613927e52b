// Stands in for the media engine's period queue, which reports its changes to the analytics collector.
package com.lanlano.buffer;

public final class PeriodQueue {
    public final PlaybackAnalytics collector;

    public PeriodQueue(PlaybackAnalytics collector) {
        this.collector = collector;
    }
}
