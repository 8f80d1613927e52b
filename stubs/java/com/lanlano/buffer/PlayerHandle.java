// Stands in for the media engine's Player as the analytics collector reads it.
package com.lanlano.buffer;

public interface PlayerHandle {
    Timeline currentTimeline();

    int currentPeriodIndex();
}
