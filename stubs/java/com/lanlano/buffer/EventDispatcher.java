// Stands in for the media engine's MediaSourceEventListener.EventDispatcher.
package com.lanlano.buffer;

import java.util.concurrent.CopyOnWriteArrayList;

public final class EventDispatcher {
    public interface Listener {
        void onDownstreamFormatChanged(int trackType, Format format, int selectionReason, Object selectionData, long mediaTimeUs);
    }

    public final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public void downstreamFormatChanged(int trackType, Format format, int selectionReason, Object selectionData, long mediaTimeUs) {
        // Calls listeners directly; the engine's dispatcher posts each to its handler.
        for (Listener listener : listeners) {
            listener.onDownstreamFormatChanged(trackType, format, selectionReason, selectionData, mediaTimeUs);
        }
    }
}
