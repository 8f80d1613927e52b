package com.lanlano.buffer;

/** One track of a player track group, with the label the dialogs show. */
public final class TrackOption {
    public final su group;
    public final int index;
    public final String label;

    public TrackOption(su group, int index, String label) {
        this.group = group;
        this.index = index;
        this.label = label;
    }
}
