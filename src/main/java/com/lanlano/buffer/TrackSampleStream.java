/*
 * Serves one track group of a SampleStreamWrapper to a reader by tying it to one of the wrapper's
 * sample queues. bindTrack must be called exactly once while the stream is unbound. It claims a
 * queue that no other stream has enabled, or else records a failed bind or an optional group with
 * no queue. Reads, skips and readiness checks then go through that queue. Before reading, readData
 * trims the wrapper's chunk list and reports format changes, and it reads nothing while the first
 * chunk is unpublished.
 */
package com.lanlano.buffer;

import java.util.Collection;
import java.util.Iterator;

public final class TrackSampleStream implements SampleStream {
    public final SampleStreamWrapper sampleStreamWrapper;
    public final int groupIndex;
    // Sample queue index, or -1 unbound, -2 failed to bind, -3 optional group without a queue
    public int bindingState;

    public TrackSampleStream(SampleStreamWrapper sampleStreamWrapper, int groupIndex) {
        this.sampleStreamWrapper = sampleStreamWrapper;
        this.groupIndex = groupIndex;
        this.bindingState = -1;
    }

    /**
     * True only once bindTrack has stored a queue index in place of the three negative markers.
     */
    public final boolean isBound() {
        int i = this.bindingState;
        return (i == -1 || i == -3 || i == -2) ? false : true;
    }

    public final void bindTrack() {
        // A second bind fails this check, since only -1 allows binding.
        Initializer.checkState(this.bindingState == -1);
        sampleStreamWrapper.assertPrepared();
        int sampleQueueIndex = sampleStreamWrapper.trackGroupToSampleQueueIndex[this.groupIndex];
        if (sampleQueueIndex == -1) {
            // If the group has no queue, an optional group reads as empty (-3) and any other group
            // is a bind failure (-2).
            this.bindingState = sampleStreamWrapper.optionalTrackGroups.contains(sampleStreamWrapper.trackGroups.get(this.groupIndex)) ? -3 : -2;
        } else {
            boolean[] queuesEnabled = sampleStreamWrapper.sampleQueuesEnabledStates;
            // An already enabled queue belongs to another stream, so the claim fails instead of
            // sharing the queue.
            if (queuesEnabled[sampleQueueIndex]) {
                this.bindingState = -2;
            } else {
                queuesEnabled[sampleQueueIndex] = true;
                this.bindingState = sampleQueueIndex;
            }
        }
    }

    @Override
    public final void maybeThrowError() {
        try {
            int i = this.bindingState;
            // A failed bind is reported here as an error naming the MIME type of the group's first
            // format.
            if (i == -2) {
                sampleStreamWrapper.assertPrepared();
                TrackGroupArray trackGroups = sampleStreamWrapper.trackGroups;
                String mimeType = trackGroups.get(this.groupIndex).formats[0].sampleMimeType;
                throw new SampleQueueException("Unable to bind a sample queue to TrackGroup with MIME type " + mimeType + ".");
            } else if (i == -1) {
                sampleStreamWrapper.maybeThrowError();
            } else if (i != -3) {
                sampleStreamWrapper.maybeThrowError();
                sampleStreamWrapper.sampleQueues[i].maybeThrowError();
            }
        } catch (Throwable thrown) {
            // Also passes on the SampleQueueException thrown above, unchanged.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final boolean isReady() {
        int i = this.bindingState;
        // An optional group with no queue has nothing to wait for, so it is always ready.
        if (i == -3) {
            return true;
        }
        if (isBound()) {
            if (!sampleStreamWrapper.isPendingReset() && sampleStreamWrapper.sampleQueues[this.bindingState].isReady(sampleStreamWrapper.loadingFinished)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int skipData(long positionUs) {
        if (isBound()) {
            int sampleQueueIndex = this.bindingState;
            // Nothing is skipped while a reset is pending.
            if (!sampleStreamWrapper.isPendingReset()) {
                SampleQueue sampleQueue = sampleStreamWrapper.sampleQueues[sampleQueueIndex];
                int skipCount = sampleQueue.getSkipCount(positionUs, sampleStreamWrapper.loadingFinished);
                Object lastChunk = null;
                Object last = null;
                // The last chunk is found by index for collections and by iteration otherwise; an
                // empty list gives null.
                if (sampleStreamWrapper.mediaChunks instanceof Collection) {
                    if (!sampleStreamWrapper.mediaChunks.isEmpty()) {
                        lastChunk = sampleStreamWrapper.mediaChunks.get(sampleStreamWrapper.mediaChunks.size() - 1);
                    }
                } else {
                    Iterator it = sampleStreamWrapper.mediaChunks.iterator();
                    if (it.hasNext()) {
                        last = it.next();
                        while (it.hasNext())
                            last = it.next();
                    }
                    lastChunk = last;
                }
                MediaChunk chunk = (MediaChunk) lastChunk;
                // An unpublished last chunk caps the skip at its first sample: a read index of 10,
                // 8 to skip and a first index of 15 give min(18, 15) - 10 = 5.
                if (chunk != null && !chunk.published) {
                    int readIndex = sampleQueue.getReadIndex();
                    skipCount = Math.min(readIndex + skipCount, chunk.getFirstSampleIndex(sampleQueueIndex)) - readIndex;
                }
                sampleQueue.skip(skipCount);
                return skipCount;
            }
        }
        return 0;
    }

    @Override
    public final int readData(Holder formatHolder, SampleBuffer buffer, int readFlags) {
        // An optional group with no queue returns -4 and sets bit 4 on the buffer flags on every
        // call.
        if (this.bindingState == -3) {
            buffer.flags = 4 | buffer.flags;
            return -4;
        } else if (isBound()) {
            int sampleQueueIndex = this.bindingState;
            if (!sampleStreamWrapper.isPendingReset()) {
                if (!sampleStreamWrapper.mediaChunks.isEmpty()) {
                    // Drop leading chunks whose samples no enabled queue still holds
                    int dropCount = 0;
                    outer:
                    while (dropCount < sampleStreamWrapper.mediaChunks.size() - 1) {
                        int uid = sampleStreamWrapper.mediaChunks.get(dropCount).uid;
                        for (int queueIndex = 0; queueIndex < sampleStreamWrapper.sampleQueues.length; queueIndex++) {
                            if (sampleStreamWrapper.sampleQueuesEnabledStates[queueIndex] && sampleStreamWrapper.sampleQueues[queueIndex].peekSourceId() == uid) {
                                break outer;
                            }
                        }
                        dropCount++;
                    }
                    BufferUtil.removeRange(sampleStreamWrapper.mediaChunks, 0, dropCount);
                    MediaChunk chunk = sampleStreamWrapper.mediaChunks.get(0);
                    Format trackFormat = chunk.trackFormat;
                    // The event fires only when the first chunk's format differs from the one last
                    // sent downstream.
                    if (!trackFormat.equals(sampleStreamWrapper.downstreamTrackFormat)) {
                        sampleStreamWrapper.eventDispatcher.downstreamFormatChanged(sampleStreamWrapper.trackType, trackFormat, chunk.selectionReason, chunk.selectionData, chunk.startTimeUs);
                    }
                    sampleStreamWrapper.downstreamTrackFormat = trackFormat;
                }
                // While the first chunk is unpublished, nothing is read and -3 is returned.
                if (sampleStreamWrapper.mediaChunks.isEmpty() || sampleStreamWrapper.mediaChunks.get(0).published) {
                    int result = sampleStreamWrapper.sampleQueues[sampleQueueIndex].read(formatHolder, buffer, readFlags, sampleStreamWrapper.loadingFinished);
                    if (result == -5) {
                        Format readFormat = (Format) formatHolder.value;
                        // Fails with NullPointerException if the queue reported a format read
                        // without supplying a format.
                        readFormat.getClass();
                        if (sampleQueueIndex == sampleStreamWrapper.primarySampleQueueIndex) {
                            // Only the primary queue merges in the format of the chunk its next
                            // sample comes from. If no chunk matches, it falls back to
                            // upstreamTrackFormat, which must then be non-null.
                            int p = SourceIds.chunkUid(sampleStreamWrapper.sampleQueues[sampleQueueIndex].peekSourceId());
                            int chunkIndex = 0;
                            while (chunkIndex < sampleStreamWrapper.mediaChunks.size() && sampleStreamWrapper.mediaChunks.get(chunkIndex).uid != p) {
                                chunkIndex++;
                            }
                            Format chunkFormat;
                            if (chunkIndex < sampleStreamWrapper.mediaChunks.size()) {
                                chunkFormat = sampleStreamWrapper.mediaChunks.get(chunkIndex).trackFormat;
                            } else {
                                chunkFormat = sampleStreamWrapper.upstreamTrackFormat;
                                chunkFormat.getClass();
                            }
                            readFormat = readFormat.mergeWith(chunkFormat);
                        }
                        formatHolder.value = readFormat;
                    }
                    return result;
                }
            }
        }
        // Unbound, failed and reset-pending streams, and reads blocked by an unpublished chunk,
        // all return -3.
        return -3;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked after erasure, so any Throwable, checked or not, leaves here
        // unchanged. The RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
