// Stands in for the media engine's SeekMap: whether and how far a stream can be seeked.
package com.lanlano.buffer;

public interface SeekMap {
    boolean isSeekable();

    long getDurationUs();
}
