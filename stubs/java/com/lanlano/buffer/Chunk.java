// Stands in for the media engine's subtitle chunk: encoded cues starting at timeUs.
package com.lanlano.buffer;

public final class Chunk {
    public final long timeUs;
    public final byte[] payload;
    public final int flags;

    public Chunk(long timeUs, byte[] payload, int flags) {
        this.timeUs = timeUs;
        this.payload = payload;
        this.flags = flags;
    }
}
