/*
 * An immutable triple of position, duration and buffered position; each instance gets its own new
 * History.
 */
package com.lanlano.buffer;

public final class PlaybackPosition {
    /**
     * UNSET uses one sentinel, one above Long.MIN_VALUE, for all three values.
     */
    public static final PlaybackPosition UNSET = new PlaybackPosition(
        SampleStreamWrapper.TIME_UNSET, SampleStreamWrapper.TIME_UNSET, SampleStreamWrapper.TIME_UNSET);
    public final long position;
    public final long duration;
    public final long bufferedPosition;
    public final History tracker;

    public PlaybackPosition(long position, long duration, long bufferedPosition) {
        this.position = position;
        this.duration = duration;
        this.bufferedPosition = bufferedPosition;
        tracker = new History();
    }
}
