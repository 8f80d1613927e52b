package com.lanlano.buffer;

public final class TimeSpan {
    public static final TimeSpan UNSET;
    public final long endUs;
    public final long startUs;

    static {
        // Both ends use the marker Long.MIN_VALUE + 1.
        long UNSET2 = -9223372036854775807L;
        UNSET = new TimeSpan(UNSET2, UNSET2);
    }

    public TimeSpan(long startUs, long endUs) {
        this.startUs = startUs;
        this.endUs = endUs;
    }
}
