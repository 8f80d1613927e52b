// Stands in for the media engine's SampleQueue: a track output that keeps the samples written to
// it, with their formats and source ids, and hands them out to a reader in order.
package com.lanlano.buffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class SampleQueue implements TrackOutput {
    public static final int RESULT_FORMAT_READ = -5;
    public static final int RESULT_BUFFER_READ = -4;
    public static final int RESULT_NOTHING_READ = -3;
    public static final int FLAG_PEEK = 1;
    public static final int FLAG_REQUIRE_FORMAT = 2;
    public static final int FLAG_OMIT_SAMPLE_DATA = 4;
    public static final int BUFFER_FLAG_KEY_FRAME = 1;
    public static final int BUFFER_FLAG_END_OF_STREAM = 4;

    private static final class QueuedSample {
        long timeUs;
        int flags;
        byte[] data;
        Format format;
        long sourceId;
    }

    private final ArrayList<QueuedSample> samples = new ArrayList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int readIndex;
    private long upstreamSourceId;
    public Format upstreamFormat;
    public Format downstreamFormat;

    @Override
    public void format(Format format) {
        upstreamFormat = format;
    }

    @Override
    public void sampleData(int length, ByteReader data) {
        pending.write(data.data, data.position, length);
        data.position += length;
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset, Object cryptoData) {
        Initializer.checkState(upstreamFormat != null);
        byte[] bytes = pending.toByteArray();
        int end = bytes.length - offset;
        Initializer.checkArgument(size >= 0 && end - size >= 0);
        QueuedSample s = new QueuedSample();
        s.timeUs = timeUs;
        s.flags = flags;
        s.data = Arrays.copyOfRange(bytes, end - size, end);
        s.format = upstreamFormat;
        s.sourceId = upstreamSourceId;
        samples.add(s);
        // Bytes written after this sample belong to the next one.
        pending.reset();
        pending.write(bytes, end, offset);
    }

    /** Marks the samples written from now on as coming from this source (a chunk's uid). */
    public void sourceId(long sourceId) {
        upstreamSourceId = sourceId;
    }

    public long peekSourceId() {
        return readIndex < samples.size() ? samples.get(readIndex).sourceId : upstreamSourceId;
    }

    public int getReadIndex() {
        return readIndex;
    }

    public int getWriteIndex() {
        return samples.size();
    }

    public boolean isReady(boolean loadingFinished) {
        if (readIndex == samples.size()) {
            return loadingFinished || (upstreamFormat != null && upstreamFormat != downstreamFormat);
        }
        return true;
    }

    /** No decryption sessions are kept, so there is no error of its own. */
    public void maybeThrowError() throws IOException {
    }

    /** Samples to skip to the last key frame at or before timeUs (all left when past the end, if allowed). */
    public int getSkipCount(long timeUs, boolean allowEndOfQueue) {
        if (readIndex == samples.size() || timeUs < samples.get(readIndex).timeUs) {
            return 0;
        }
        if (allowEndOfQueue && timeUs > samples.get(samples.size() - 1).timeUs) {
            return samples.size() - readIndex;
        }
        int found = -1;
        for (int i = readIndex; i < samples.size() && samples.get(i).timeUs <= timeUs; i++) {
            if ((samples.get(i).flags & BUFFER_FLAG_KEY_FRAME) != 0) found = i;
        }
        return found == -1 ? 0 : found - readIndex;
    }

    public void skip(int count) {
        Initializer.checkArgument(count >= 0 && readIndex + count <= samples.size());
        readIndex += count;
    }

    /** A new format (in holder.value) comes out before the samples that use it, then each sample. */
    public int read(Holder holder, SampleBuffer buffer, int readFlags, boolean loadingFinished) {
        boolean requireFormat = (readFlags & FLAG_REQUIRE_FORMAT) != 0;
        if (readIndex == samples.size()) {
            if (loadingFinished) {
                buffer.flags = BUFFER_FLAG_END_OF_STREAM;
                return RESULT_BUFFER_READ;
            }
            if (upstreamFormat != null && (requireFormat || upstreamFormat != downstreamFormat)) {
                holder.value = downstreamFormat = upstreamFormat;
                return RESULT_FORMAT_READ;
            }
            return RESULT_NOTHING_READ;
        }
        QueuedSample s = samples.get(readIndex);
        if (requireFormat || s.format != downstreamFormat) {
            holder.value = downstreamFormat = s.format;
            return RESULT_FORMAT_READ;
        }
        buffer.flags = s.flags;
        buffer.timeUs = s.timeUs;
        if ((readFlags & FLAG_OMIT_SAMPLE_DATA) == 0) {
            buffer.data = s.data;
        }
        if ((readFlags & FLAG_PEEK) == 0) {
            readIndex++;
        }
        return RESULT_BUFFER_READ;
    }
}
