// Stands in for the media engine's TrackGroup: formats of one piece of content in several versions.
package com.lanlano.buffer;

public final class TrackGroup {
    public final Format[] formats;

    public TrackGroup(Format... formats) {
        Initializer.checkArgument(formats.length > 0);
        this.formats = formats;
    }
}
