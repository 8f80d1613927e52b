// Stands in for the media engine's HLS source-id helper: the sample queues' source ids are the
// uids of the chunks the samples came from, kept as longs.
package com.lanlano.buffer;

public final class SourceIds {
    private SourceIds() {
    }

    /** The chunk uid a source id holds; an id outside the int range is an error. */
    public static int chunkUid(long sourceId) {
        int uid = (int) sourceId;
        Initializer.checkArgument(uid == sourceId);
        return uid;
    }
}
