/*
 * Reads header packets one call at a time, keeping a Decoder and an optional Seeker between calls.
 * The first packet builds the Decoder and the format, and a packet whose byte 0 has low seven bits
 * equal to 3 adds a seek table and a Seeker. The first packet starting with 0xFF records the first
 * frame offset and stops header reading. A discontinuity reset drops the Decoder and Seeker, so
 * the next packet is parsed as the first header.
 */
package com.lanlano.buffer;

import java.util.Arrays;

public final class StreamReader extends BaseStreamReader {

    public Decoder decoder;
    public Seeker seeker;

    @Override
    public final long peekTimestamp(ByteReader bd) {
        // Only a packet whose first byte is 0xFF yields a value, its block size; for keys 6 and 7,
        // four bytes and an encoded long are skipped first. Position returns to 0 so the packet is
        // parsed again from its start.
        byte[] data = bd.data;
        if (data[0] == -1) {
            // upper four bits of the third byte select how the block size is stored
            int blockSizeKey = (data[2] & 0xff) >> 4;
            if (blockSizeKey == 6 || blockSizeKey == 7) {
                bd.skipBytes(4);
                bd.readEncodedLong();
            }
            int blockSize = Initializer.readBlockSize(blockSizeKey, bd);
            bd.setPosition(0);
            return blockSize;
        }
        return -1;
    }

    @Override
    public final boolean readHeaders(ByteReader bd, long pos, SetupData setupData) {
        byte[] data = bd.data;
        Decoder decoder = this.decoder;
        if (decoder == null) {
            decoder = new Decoder(data, 17);
            this.decoder = decoder;
            setupData.format = decoder.buildFormat(Arrays.copyOfRange(data, 9, bd.limit), null);
            return true;

        } else if ((data[0] & 0x7f) == 3) {
            SetupData seekTable = Initializer.readSeekTable(bd);
            this.decoder = new Decoder(decoder.minBlockSize, decoder.maxBlockSize, decoder.minFrameSize,
                    decoder.maxFrameSize, decoder.sampleRate, decoder.channels, decoder.bitsPerSample,
                    decoder.totalSamples, seekTable, decoder.metadata);
            Seeker seeker = new Seeker();
            seeker.decoder = this.decoder;
            seeker.seekTable = seekTable;
            seeker.firstFrameOffset = seeker.pendingSeekGranule = -1;
            this.seeker = seeker;
            return true;

        } else if (data[0] == -1) {
            Seeker seeker = this.seeker;
            if (seeker != null) {
                seeker.firstFrameOffset = pos;
                setupData.seeker = seeker;
            }
            // the format must have been read before the first audio frame
            setupData.format.getClass();
            return false;
        }
        // Any other header packet is skipped and reading continues.
        return true;
    }

    @Override
    public final void reset(boolean isDiscontinuity) {
        super.reset(isDiscontinuity);
        if (isDiscontinuity) {
            this.decoder = null;
            this.seeker = null;
        }
    }
}
