// Stands in for the media engine's FlacStreamMetadata: the STREAMINFO block of a FLAC stream.
package com.lanlano.buffer;

import java.util.Collections;

public final class Decoder {
    public final int minBlockSize;
    public final int maxBlockSize;
    public final int minFrameSize;
    public final int maxFrameSize;
    public final int sampleRate;
    public final int channels;
    public final int bitsPerSample;
    public final long totalSamples;
    public final SetupData seekTable;
    public final Object metadata;

    /** Parses the 34-byte STREAMINFO block at offset. */
    public Decoder(byte[] data, int offset) {
        BitReader bits = new BitReader(data, data.length);
        bits.setPosition(offset * 8);
        minBlockSize = bits.readBits(16);
        maxBlockSize = bits.readBits(16);
        minFrameSize = bits.readBits(24);
        maxFrameSize = bits.readBits(24);
        sampleRate = bits.readBits(20);
        channels = bits.readBits(3) + 1;
        bitsPerSample = bits.readBits(5) + 1;
        totalSamples = ((long) bits.readBits(4) << 32) | (bits.readBits(32) & 0xFFFFFFFFL);
        seekTable = null;
        metadata = null;
    }

    public Decoder(int minBlockSize, int maxBlockSize, int minFrameSize, int maxFrameSize, int sampleRate,
            int channels, int bitsPerSample, long totalSamples, SetupData seekTable, Object metadata) {
        this.minBlockSize = minBlockSize;
        this.maxBlockSize = maxBlockSize;
        this.minFrameSize = minFrameSize;
        this.maxFrameSize = maxFrameSize;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.totalSamples = totalSamples;
        this.seekTable = seekTable;
        this.metadata = metadata;
    }

    public long getDurationUs() {
        return totalSamples == 0 ? -9223372036854775807L : totalSamples * 1000000L / sampleRate;
    }

    /**
     * The track format; streamMarkerAndInfoBlock ("fLaC" and the STREAMINFO block) becomes its
     * initialization data, marked as the last metadata block.
     */
    public Format buildFormat(byte[] streamMarkerAndInfoBlock, Object id3Metadata) {
        // The ID3 metadata, when given, replaces this stream's own metadata in this stub; the
        // media engine's FlacStreamMetadata appends the ID3 entries to its own metadata instead,
        // and uses the ID3 metadata alone only when it has none.
        streamMarkerAndInfoBlock[4] = (byte) 0x80;
        FormatBuilder b = new FormatBuilder();
        b.sampleMimeType = MimeTypes.AUDIO_FLAC;
        b.maxInputSize = maxFrameSize > 0 ? maxFrameSize : Format.NO_VALUE;
        b.channelCount = channels;
        b.sampleRate = sampleRate;
        // 16-bit samples are PCM encoding 2, 24-bit 21, 32-bit 22; other depths have no encoding.
        b.pcmEncoding = bitsPerSample == 8 ? 3 : bitsPerSample == 16 ? 2 : bitsPerSample == 24 ? 21
                : bitsPerSample == 32 ? 22 : Format.NO_VALUE;
        b.initializationData = Collections.singletonList(streamMarkerAndInfoBlock);
        b.metadata = id3Metadata != null ? id3Metadata : metadata;
        return new Format(b);
    }
}
