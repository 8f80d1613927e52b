// Stands in for the media engine's DecoderInputBuffer: one sample as read from a stream.
package com.lanlano.buffer;

public final class SampleBuffer {
    public int flags;
    public long timeUs;
    public byte[] data;
}
