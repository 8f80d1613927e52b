// Stands in for the track selector's per-track info: one track of a group as a renderer could play it.
package com.lanlano.buffer;

public final class TrackChoice {
    public final int rendererIndex;
    public final Batch group;
    public final int trackIndex;
    public final Source parameters;
    public final int formatSupport;
    public final Format format;

    public TrackChoice(int rendererIndex, Batch group, int trackIndex, Source parameters, int formatSupport) {
        this.rendererIndex = rendererIndex;
        this.group = group;
        this.trackIndex = trackIndex;
        this.parameters = parameters;
        this.formatSupport = formatSupport;
        this.format = group.formats[trackIndex];
    }
}
