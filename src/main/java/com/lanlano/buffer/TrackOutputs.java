/*
 * Creates per-track outputs by id and type, takes a seek map, and releases.
 */
package com.lanlano.buffer;

public interface TrackOutputs {
    public static final ComponentFactory DEFAULT = new ComponentFactory(17);

    void release();

    TrackOutput createTrackOutput(int i, int trackType);

    void setSeekMap(SeekMap seekMap);
}
