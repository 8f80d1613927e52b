// Stands in for the media engine's analytics MediaPeriodQueueTracker: which periods are queued,
// playing, being read and current, and the timeline each belongs to.
package com.lanlano.buffer;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class PeriodQueueTracker {
    public FixedList queue = new FixedList(new Object[0]);
    public PeriodId playingPeriod;
    public PeriodId readingPeriod;
    public PeriodId currentPeriod;
    /** Scratch for findCurrentPeriod: the uid of the player's current period. */
    public final Object[] period = new Object[1];
    public Map<PeriodId, Timeline> timelines = new HashMap<>();

    /** The queued period the player is in, else the playing one when the queue is empty and it matches. */
    public static PeriodId findCurrentPeriod(PlayerHandle player, FixedList queue, PeriodId playing, Object[] period) {
        Timeline timeline = player.currentTimeline();
        period[0] = timeline.isEmpty() ? null : timeline.getUidOfPeriod(player.currentPeriodIndex());
        for (Object id : queue) {
            if (((PeriodId) id).periodUid.equals(period[0])) return (PeriodId) id;
        }
        if (queue.isEmpty() && playing != null && playing.periodUid.equals(period[0])) {
            return playing;
        }
        return null;
    }

    /** Maps the tracked periods to the timeline that holds them, keeping the old one for a period it lacks. */
    public void updateTimelines(Timeline timeline) {
        Set<PeriodId> ids = new LinkedHashSet<>();
        if (queue.isEmpty()) {
            ids.add(playingPeriod);
            ids.add(readingPeriod);
        } else {
            for (Object id : queue) ids.add((PeriodId) id);
        }
        ids.add(currentPeriod);
        Map<PeriodId, Timeline> updated = new HashMap<>();
        for (PeriodId id : ids) {
            if (id == null) continue;
            if (timeline.getIndexOfPeriod(id.periodUid) != -1) {
                updated.put(id, timeline);
            } else if (timelines.containsKey(id)) {
                updated.put(id, timelines.get(id));
            }
        }
        timelines = updated;
    }
}
