// Stands in for the media engine's TrackOutput: where a reader sends a track's format and samples.
package com.lanlano.buffer;

public interface TrackOutput {
    void format(Format format);

    /** Appends length bytes from data to the sample being written. */
    void sampleData(int length, ByteReader data);

    /** Ends a sample of size bytes, the last of which came offset bytes before the latest data. */
    void sampleMetadata(long timeUs, int flags, int size, int offset, Object cryptoData);
}
