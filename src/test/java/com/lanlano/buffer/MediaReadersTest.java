/*
 * Tests the media readers: LATM audio in LOAS frames, the Ogg FLAC headers and frame peeking, and
 * how track streams read sample queues. The Bits helper builds test streams one bit field at a
 * time, in the bit order the readers parse. readLatm feeds a LatmReader in chunks of a chosen size
 * and returns the queue for track 0x101. The tests read that queue back as a format, then samples
 * with their times. The FLAC test calls readHeaders for each packet in order, and the last test
 * wires TrackSampleStreams to a SampleStreamWrapper and its MediaChunks.
 */
package com.lanlano.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaReadersTest {
    /** Collects bits, most significant first, and pads the last byte with zeros. */
    private static final class Bits {
        final StringBuilder bits = new StringBuilder();

        Bits put(int value, int count) {
            // Appends the lowest count bits of value, highest first. For example, put(5, 3)
            // appends "101".
            for (int i = count - 1; i >= 0; i--) bits.append((value >> i) & 1);
            return this;
        }

        Bits bytes(byte[] data) {
            for (byte b : data) put(b & 0xFF, 8);
            return this;
        }

        byte[] toBytes() {
            // Rounds up to whole bytes, so 13 bits give 2 bytes with the last 3 bits left zero.
            byte[] out = new byte[(bits.length() + 7) / 8];
            for (int i = 0; i < bits.length(); i++) {
                // Bit i goes into byte i / 8 at position i % 8, counted from the top. So bit 9
                // sets 0x40 in byte 1.
                if (bits.charAt(i) == '1') out[i / 8] |= (byte) (0x80 >> (i % 8));
            }
            return out;
        }
    }

    private static final byte[] FRAME_1 = {1, 2, 3, 4, 5};
    private static final byte[] FRAME_2 = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC};

    /** One LOAS frame: sync word, length, and the AudioMuxElement. */
    private static byte[] loas(byte[] element) {
        byte[] out = new byte[element.length + 3];
        out[0] = 0x56;
        // The length is split in two: its high bits are OR'd under the 0xE0 in the second byte,
        // and its low 8 bits fill the third byte.
        out[1] = (byte) (0xE0 | (element.length >> 8));
        out[2] = (byte) element.length;
        System.arraycopy(element, 0, out, 3, element.length);
        return out;
    }

    /** An AudioMuxElement with a StreamMuxConfig for AAC LC, 48 kHz, stereo. */
    private static byte[] withConfig(byte[] payload) {
        // Follows the LATM StreamMuxConfig layout. Object type 2, frequency index 3 and channel
        // setting 2 give AAC LC, 48000 Hz and stereo. The five bits 00010, four bits 0011, four
        // bits 0010 and three zero bits make the bytes 0x11 0x90 checked later as
        // initializationData.
        return new Bits().put(0, 1).put(0, 1).put(1, 1).put(0, 6).put(0, 4).put(0, 3)
                .put(2, 5).put(3, 4).put(2, 4).put(0, 3)
                .put(0, 3).put(0xFF, 8).put(0, 1).put(0, 1)
                .put(payload.length, 8).bytes(payload).toBytes();
    }

    /** An AudioMuxElement that reuses the last StreamMuxConfig. */
    private static byte[] sameConfig(byte[] payload) {
        // A leading 1 bit says no new config follows, so the frame is read with the config seen
        // last.
        return new Bits().put(1, 1).put(payload.length, 8).bytes(payload).toBytes();
    }

    private static SampleQueue readLatm(byte[] stream, int pieceSize) throws Exception {
        LatmReader reader = new LatmReader(0, "en");
        ComponentFactory output = new ComponentFactory(15);
        TrackIdGenerator ids = new TrackIdGenerator(1, 0x101, 1);
        reader.createTracks(output, ids);
        reader.packetStarted(0, 1000L);
        for (int i = 0; i < stream.length; i += pieceSize) {
            // Each piece is a separate ByteReader, so a frame may be split across consume calls.
            // The 3-byte pieces in the resync test split every header.
            reader.consume(new ByteReader(Arrays.copyOfRange(stream, i, Math.min(stream.length, i + pieceSize))));
        }
        return output.tracks.get(0x101);
    }

    private static void assertSample(SampleQueue queue, long timeUs, byte[] data) {
        SampleBuffer buffer = new SampleBuffer();
        assertEquals(SampleQueue.RESULT_BUFFER_READ, queue.read(new Holder(), buffer, 0, false));
        assertEquals(timeUs, buffer.timeUs);
        assertArrayEquals(data, buffer.data);
    }

    @Test public void latmStreamYieldsItsFramesWithTheFormat() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(loas(withConfig(FRAME_1)));
        stream.write(loas(sameConfig(FRAME_2)));
        SampleQueue queue = readLatm(stream.toByteArray(), 1000);

        Holder holder = new Holder();
        assertEquals(SampleQueue.RESULT_FORMAT_READ, queue.read(holder, new SampleBuffer(), 0, false));
        Format format = (Format) holder.value;
        assertEquals("audio/mp4a-latm", format.sampleMimeType);
        assertEquals("mp4a.40.2", format.codecs);
        assertEquals(48000, format.sampleRate);
        assertEquals(2, format.channelCount);
        // The id combines the generator's first value and the track id 0x101, which is 257 in
        // decimal.
        assertEquals("1/257", format.id);
        assertEquals("en", format.language);
        assertArrayEquals(new byte[]{0x11, (byte) 0x90}, format.initializationData.get(0));
        assertSample(queue, 1000L, FRAME_1);
        // The second frame is stamped one AAC frame later. 1024 samples at 48000 Hz is 21333 µs,
        // rounded down.
        assertSample(queue, 1000L + 21333L, FRAME_2);
        assertEquals(SampleQueue.RESULT_NOTHING_READ, queue.read(holder, new SampleBuffer(), 0, false));
    }

    @Test public void latmResyncsAndDropsFramesBeforeAnyConfig() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Stray bytes include a lone 0x56 that starts no valid frame, so the reader must search
        // again for the sync byte.
        stream.write(new byte[]{0x00, 0x56, 0x12});
        // This frame reuses a config before any has been sent, so it is dropped.
        stream.write(loas(sameConfig(FRAME_2)));
        stream.write(0x56);
        stream.write(loas(withConfig(FRAME_1)));
        SampleQueue queue = readLatm(stream.toByteArray(), 3);

        assertEquals(SampleQueue.RESULT_FORMAT_READ, queue.read(new Holder(), new SampleBuffer(), 0, false));
        assertSample(queue, 1000L, FRAME_1);
        // Only FRAME_1 was written. Neither the stray bytes nor the frame without a config added a
        // sample.
        assertEquals(1, queue.getWriteIndex());
    }

    /** The Ogg FLAC identification packet: mapping header, "fLaC", and a STREAMINFO block. */
    private static byte[] flacHeader() {
        // Follows the Ogg FLAC mapping: 0x7F, "FLAC", version 1.0 and one header packet, then
        // "fLaC" and a STREAMINFO block 34 bytes long. Its fields give block sizes of 4096, 44100
        // Hz, 2 channels, 16 bits and 441000 samples (a 36-bit count: 4 zero bits, then 32).
        Bits b = new Bits().put(0x7F, 8).bytes("FLAC".getBytes()).put(1, 8).put(0, 8).put(1, 16)
                .bytes("fLaC".getBytes()).put(0, 8).put(34, 24)
                .put(4096, 16).put(4096, 16).put(14, 24).put(5000, 24)
                .put(44100, 20).put(2 - 1, 3).put(16 - 1, 5).put(0, 4).put(441000, 32);
        // Fills the 16-byte checksum field of STREAMINFO with zeros.
        for (int i = 0; i < 16; i++) b.put(0, 8);
        return b.toBytes();
    }

    @Test public void oggFlacHeaderThenSeekTableThenFramesGiveFormatSeekerAndBlockSizes() {
        StreamReader reader = new StreamReader();
        SetupData setup = new SetupData();
        assertTrue(reader.readHeaders(new ByteReader(flacHeader()), 0, setup));
        assertEquals("fLaC", new String(setup.format.initializationData.get(0), 0, 4));
        // A SEEKTABLE block, type 3, 36 bytes long, holds two 18-byte points. Each point has a
        // 64-bit sample number, a 64-bit byte offset and a 16-bit sample count. Here the points
        // are (0, 0) and (4096, 1000).
        byte[] seekTable = new Bits().put(3, 8).put(36, 24)
                .put(0, 32).put(0, 32).put(0, 32).put(0, 32).put(4096, 16)
                .put(0, 32).put(4096, 32).put(0, 32).put(1000, 32).put(4096, 16).toBytes();
        assertTrue(reader.readHeaders(new ByteReader(seekTable), 60, setup));
        assertArrayEquals(new long[]{0, 4096}, reader.seeker.seekTable.pointSampleNumbers);
        assertArrayEquals(new long[]{0, 1000}, reader.decoder.seekTable.pointOffsets);

        byte[] frame = {(byte) 0xFF, (byte) 0xF8, (byte) 0xC9, 0x18, 0x00};
        // readHeaders returns true while header packets continue. It returns false at the first
        // audio frame, whose byte position 120 becomes the seeker's firstFrameOffset.
        assertFalse(reader.readHeaders(new ByteReader(frame), 120, setup));
        assertSame(reader.seeker, setup.seeker);
        assertEquals(120, reader.seeker.firstFrameOffset);
        // Code 0xC in the top half of byte 0xC9 is a fixed block size of 256 · 2^(12 − 8) = 4096
        // samples.
        assertEquals(4096, reader.peekTimestamp(new ByteReader(frame)));
        byte[] explicitSize = {(byte) 0xFF, (byte) 0xF8, 0x69, 0x18, 0x00, (byte) 0xFF};
        ByteReader packet = new ByteReader(explicitSize);
        // Code 6 in 0x69 means an 8-bit block size stored after the header, minus one, so 0xFF + 1
        // = 256.
        assertEquals(256, reader.peekTimestamp(packet));
        // Peeking leaves the reader's position where it was.
        assertEquals(0, packet.getPosition());
        // Bytes that don't begin with a frame sync give -1.
        assertEquals(-1, reader.peekTimestamp(new ByteReader(seekTable)));
    }

    private static Format format(String id, String codecs) {
        FormatBuilder b = new FormatBuilder();
        b.id = id;
        b.sampleMimeType = "audio/mp4a-latm";
        b.codecs = codecs;
        return new Format(b);
    }

    @Test public void sampleStreamsBindOneQueueEachAndWaitForPublishedChunks() {
        Format declared = format("declared", null);
        TrackGroup main = new TrackGroup(declared);
        TrackGroup optional = new TrackGroup(format("optional", null));
        SampleQueue queue = new SampleQueue();
        SampleStreamWrapper wrapper = new SampleStreamWrapper(1);
        // The map {0, -1} ties the main group to queue 0 and gives the optional group no queue.
        wrapper.prepare(new TrackGroupArray(main, optional), new int[]{0, -1}, new SampleQueue[]{queue}, 0);
        wrapper.optionalTrackGroups.add(optional);
        TrackSampleStream first = new TrackSampleStream(wrapper, 0);
        TrackSampleStream second = new TrackSampleStream(wrapper, 0);
        TrackSampleStream extra = new TrackSampleStream(wrapper, 1);
        first.bindTrack();
        second.bindTrack();
        extra.bindTrack();
        try {
            // Two streams bound to the same group conflict, so the second reports a
            // SampleQueueException whose message names the format's MIME type.
            second.maybeThrowError();
            throw new AssertionError();
        } catch (Exception e) {
            assertTrue(e instanceof SampleQueueException);
            assertTrue(e.getMessage().contains("audio/mp4a-latm"));
        }
        SampleBuffer buffer = new SampleBuffer();
        // A stream for a group with no queue reads only an end-of-stream buffer.
        assertEquals(SampleQueue.RESULT_BUFFER_READ, extra.readData(new Holder(), buffer, 0));
        assertEquals(SampleQueue.BUFFER_FLAG_END_OF_STREAM, buffer.flags);

        MediaChunk chunk = new MediaChunk(7, declared, 0, null, 0);
        chunk.init(wrapper.sampleQueues);
        wrapper.mediaChunks.add(chunk);
        queue.format(format(null, "mp4a.40.2"));
        queue.sampleData(3, new ByteReader(FRAME_2));
        queue.sampleMetadata(0, SampleQueue.BUFFER_FLAG_KEY_FRAME, 3, 0, null);
        Holder holder = new Holder();
        // While the only chunk is unpublished, the stream reads nothing, even though the queue
        // already holds a format and a sample.
        assertEquals(SampleQueue.RESULT_NOTHING_READ, first.readData(holder, buffer, 0));
        chunk.published = true;
        assertEquals(SampleQueue.RESULT_FORMAT_READ, first.readData(holder, buffer, 0));
        // The format read back keeps the declared format's id and takes the codecs string from the
        // queue's format.
        assertEquals("declared", ((Format) holder.value).id);
        assertEquals("mp4a.40.2", ((Format) holder.value).codecs);
        assertEquals(SampleQueue.RESULT_BUFFER_READ, first.readData(holder, buffer, 0));
        assertArrayEquals(FRAME_2, buffer.data);
    }
}
