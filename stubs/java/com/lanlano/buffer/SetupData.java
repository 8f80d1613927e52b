// Stands in for the media engine's Ogg StreamReader.SetupData, and for the FLAC seek table, which
// the renamed code passes in the same type: the format and seeker the headers gave, or the table.
package com.lanlano.buffer;

public final class SetupData {
    public Format format;
    public Seeker seeker;
    public final long[] pointSampleNumbers;
    public final long[] pointOffsets;

    public SetupData() {
        this(new long[0], new long[0]);
    }

    public SetupData(long[] pointSampleNumbers, long[] pointOffsets) {
        this.pointSampleNumbers = pointSampleNumbers;
        this.pointOffsets = pointOffsets;
    }
}
