// Stands in for the media engine's sample table: a count of samples and their timescale (units per second).
package com.lanlano.buffer;

public final class SampleIndex {
    public final long timescale;
    public final long sampleCount;

    public SampleIndex(long timescale, long sampleCount) {
        this.timescale = timescale;
        this.sampleCount = sampleCount;
    }
}
