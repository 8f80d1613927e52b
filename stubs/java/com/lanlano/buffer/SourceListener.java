// Stands in for the media engine's MediaSourceEventListener.
package com.lanlano.buffer;

public interface SourceListener {
    void onEvent(int windowIndex, PeriodId periodId, EventData data);
}
