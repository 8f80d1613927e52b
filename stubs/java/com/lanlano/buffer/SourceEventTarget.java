// Stands in for the media engine's source event dispatcher entry: the window and period its events concern.
package com.lanlano.buffer;

public final class SourceEventTarget {
    public final int windowIndex;
    public final PeriodId periodId;

    public SourceEventTarget(int windowIndex, PeriodId periodId) {
        this.windowIndex = windowIndex;
        this.periodId = periodId;
    }
}
