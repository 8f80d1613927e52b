/*
 * Pairs a fixed payload with a format taken from the MediaInfo at construction; info must be
 * non-null, and the format field can be replaced later.
 */
package com.lanlano.buffer;

public final class TrackHolder implements Track {

    public final Object payload;
    public Format format;

    public TrackHolder(Object payload, MediaInfo info) {
        this.payload = payload;
        this.format = info.format;
    }

    @Override
    public final Object getPayload() {
        return payload;
    }

    @Override
    public final Format getFormat() {
        return format;
    }
}
