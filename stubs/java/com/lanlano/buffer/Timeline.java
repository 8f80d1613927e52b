// Stands in for the media engine's Timeline: the periods of what is playing, in order, by uid.
package com.lanlano.buffer;

import java.util.Arrays;
import java.util.List;

public final class Timeline {
    public final List<Object> periodUids;

    public Timeline(Object... periodUids) {
        this.periodUids = Arrays.asList(periodUids);
    }

    public boolean isEmpty() {
        return periodUids.isEmpty();
    }

    public Object getUidOfPeriod(int index) {
        return periodUids.get(index);
    }

    /** Index of the period, or -1 when the timeline does not hold it. */
    public int getIndexOfPeriod(Object uid) {
        return periodUids.indexOf(uid);
    }
}
