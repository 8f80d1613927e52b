// Stands in for the media engine's table of initial bitrate estimates, by network type.
package com.lanlano.buffer;

import java.util.HashMap;
import java.util.Map;

public final class EstimateTable {
    public static final int NETWORK_TYPE_UNKNOWN = 0;
    public static final long DEFAULT_ESTIMATE = 1000000L;
    public final Map<Integer, Long> estimates;

    public EstimateTable(Map<Integer, Long> estimates) {
        this.estimates = estimates;
    }

    /** The estimate for the type, else the one for an unknown network, else 1 Mbit/s. */
    public long get(int networkType) {
        Long estimate = estimates.get(networkType);
        if (estimate == null) estimate = estimates.get(NETWORK_TYPE_UNKNOWN);
        return estimate == null ? DEFAULT_ESTIMATE : estimate;
    }

    static EstimateTable defaults() {
        Map<Integer, Long> m = new HashMap<>();
        m.put(NETWORK_TYPE_UNKNOWN, DEFAULT_ESTIMATE);
        return new EstimateTable(m);
    }
}
