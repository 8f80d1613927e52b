/*
 * Immutable pair of start and end values; UNSET holds SampleStreamWrapper.TIME_UNSET at both ends.
 */
package com.lanlano.buffer;

public final class TimeSpan {
    public static final TimeSpan UNSET;
    public final long endUs;
    public final long startUs;

    static {
        UNSET = new TimeSpan(SampleStreamWrapper.TIME_UNSET, SampleStreamWrapper.TIME_UNSET);
    }

    public TimeSpan(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }
}
