// Stands in for the media engine's timed cue entry.
package com.lanlano.buffer;

public final class Entry {
    public final long timeUs;
    public final Cues cues;

    public Entry(long timeUs, Cues cues) {
        this.timeUs = timeUs;
        this.cues = cues;
    }
}
