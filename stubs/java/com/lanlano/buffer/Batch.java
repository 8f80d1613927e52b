// Stands in for the track selector's track group: the formats offered for one piece of content.
package com.lanlano.buffer;

public final class Batch {
    public final int count;
    public final Format[] formats;

    public Batch(Format... formats) {
        this.formats = formats;
        this.count = formats.length;
    }
}
