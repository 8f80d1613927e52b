// Stands in for the media engine's FlacOggSeeker: what seeking in an Ogg FLAC stream works from,
// the stream info, its seek table and where the first audio frame starts.
package com.lanlano.buffer;

public final class Seeker {
    public Decoder decoder;
    public SetupData seekTable;
    public long firstFrameOffset;
    public long pendingSeekGranule;
}
