// Stands in for the media engine's sample record: a timed piece of media data.
package com.lanlano.buffer;

public final class Sample {
    public final long timeUs;
    public final byte[] data;

    public Sample(long timeUs, byte[] data) {
        this.timeUs = timeUs;
        this.data = data;
    }
}
