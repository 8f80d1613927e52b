// Stands in for the media engine's extractor outputs, merged into one class by kind: kind 17 is
// the placeholder output that accepts nothing; other kinds keep a sample queue per track.
package com.lanlano.buffer;

import android.util.SparseArray;

public final class ComponentFactory implements TrackOutputs {
    /** Kind 17: the shared placeholder (TrackOutputs.DEFAULT). */
    public static final int PLACEHOLDER = 17;
    /** The factory last made by the player, if any. */
    public static volatile Object instance;
    public final int kind;
    public final SparseArray<SampleQueue> tracks = new SparseArray<>();
    public SeekMap seekMap;
    public boolean released;

    public ComponentFactory(int kind) {
        this.kind = kind;
        if (kind != PLACEHOLDER) instance = this;
    }

    @Override
    public TrackOutput createTrackOutput(int id, int trackType) {
        if (kind == PLACEHOLDER) throw new UnsupportedOperationException();
        SampleQueue queue = tracks.get(id);
        if (queue == null) {
            queue = new SampleQueue();
            tracks.put(id, queue);
        }
        return queue;
    }

    @Override
    public void setSeekMap(SeekMap seekMap) {
        if (kind == PLACEHOLDER) throw new UnsupportedOperationException();
        this.seekMap = seekMap;
    }

    @Override
    public void release() {
        released = true;
    }
}
