// Stands in for the media engine's HlsSampleStreamWrapper: the sample queues of one HLS
// variant, the chunks loaded into them, and how track groups map to queues.
package com.lanlano.buffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SampleStreamWrapper {
    public static final long TIME_UNSET = -9223372036854775807L;
    public final int trackType;
    public final EventDispatcher eventDispatcher = new EventDispatcher();
    public final ArrayList<MediaChunk> mediaChunks = new ArrayList<>();
    public TrackGroupArray trackGroups;
    public final Set<TrackGroup> optionalTrackGroups = new HashSet<>();
    public int[] trackGroupToSampleQueueIndex;
    public SampleQueue[] sampleQueues = new SampleQueue[0];
    public boolean[] sampleQueuesEnabledStates = new boolean[0];
    public int primarySampleQueueIndex = -1;
    public Format upstreamTrackFormat;
    public Format downstreamTrackFormat;
    public boolean loadingFinished;
    public long pendingResetPositionUs = TIME_UNSET;
    public IOException loadError;
    private boolean prepared;

    public SampleStreamWrapper(int trackType) {
        this.trackType = trackType;
    }

    /** groupToQueue holds the queue index of each group, -1 for a group without one. */
    public void prepare(TrackGroupArray groups, int[] groupToQueue, SampleQueue[] queues, int primaryQueue) {
        trackGroups = groups;
        trackGroupToSampleQueueIndex = groupToQueue;
        sampleQueues = queues;
        sampleQueuesEnabledStates = new boolean[queues.length];
        primarySampleQueueIndex = primaryQueue;
        prepared = true;
    }

    public void assertPrepared() {
        Initializer.checkState(prepared);
        Initializer.checkNotNull(trackGroups);
        Initializer.checkNotNull(optionalTrackGroups);
    }

    public void maybeThrowError() throws IOException {
        if (loadError != null) throw loadError;
    }

    public boolean isPendingReset() {
        return pendingResetPositionUs != TIME_UNSET;
    }
}
