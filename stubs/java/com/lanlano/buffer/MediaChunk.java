// Stands in for the media engine's HLS media chunk: one loaded segment, whose samples the sample
// queues tag with its uid.
package com.lanlano.buffer;

public class MediaChunk {
    public final int uid;
    public final Format trackFormat;
    public final int selectionReason;
    public final Object selectionData;
    public final long startTimeUs;
    /** Set once the chunk's samples may be read. */
    public boolean published;
    private int[] firstSampleIndices = new int[0];

    public MediaChunk(int uid, Format trackFormat, int selectionReason, Object selectionData, long startTimeUs) {
        this.uid = uid;
        this.trackFormat = trackFormat;
        this.selectionReason = selectionReason;
        this.selectionData = selectionData;
        this.startTimeUs = startTimeUs;
    }

    /** Starts loading into the queues: notes where each queue's samples of this chunk begin. */
    public void init(SampleQueue[] queues) {
        firstSampleIndices = new int[queues.length];
        for (int i = 0; i < queues.length; i++) {
            firstSampleIndices[i] = queues[i].getWriteIndex();
            queues[i].sourceId(uid);
        }
    }

    public int getFirstSampleIndex(int queueIndex) {
        return firstSampleIndices[queueIndex];
    }
}
