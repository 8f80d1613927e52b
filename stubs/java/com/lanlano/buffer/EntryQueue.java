// Stands in for the media engine's cue queue: every entry is kept; those due are emitted to the sink.
package com.lanlano.buffer;

import java.util.ArrayList;
import java.util.List;

public final class EntryQueue {
    public final List<Entry> entries = new ArrayList<>();
    /** Entries before this time wait; TIME_UNSET (Long.MIN_VALUE + 1) lets all through. */
    public long pendingUs = -9223372036854775807L;
    public final Acceptor sink;

    public EntryQueue(Acceptor sink) {
        this.sink = sink;
    }

    public void emit(Entry entry) {
        sink.accept(entry);
    }
}
