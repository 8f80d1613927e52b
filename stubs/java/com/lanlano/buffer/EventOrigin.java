// Stands in for the media engine's event time: where in the playlist an event happened.
package com.lanlano.buffer;

public final class EventOrigin {
    public final int windowIndex;
    public final PeriodId periodId;
    public final long realtimeMs;

    public EventOrigin(int windowIndex, PeriodId periodId, long realtimeMs) {
        this.windowIndex = windowIndex;
        this.periodId = periodId;
        this.realtimeMs = realtimeMs;
    }
}
