// Stands in for the media engine's DefaultBandwidthMeter: the process-wide bitrate estimate,
// starting from the initial estimate for an unknown network.
package com.lanlano.buffer;

import android.content.Context;

import java.util.HashMap;

public final class BandwidthMeter {
    public static final EstimateTable defaultEstimates = EstimateTable.defaults();
    /** The process-wide meter, built once. */
    public static BandwidthMeter instance;
    public final Context context;
    public final int maxWeight;
    public final Clock clock;
    public final boolean resetOnNetworkTypeChange;
    public long bitrateEstimate;

    public BandwidthMeter(Context context, HashMap<Integer, Long> initialEstimates, int maxWeight, Clock clock,
            boolean resetOnNetworkTypeChange) {
        this.context = context;
        this.maxWeight = maxWeight;
        this.clock = clock;
        this.resetOnNetworkTypeChange = resetOnNetworkTypeChange;
        this.bitrateEstimate = new EstimateTable(initialEstimates).get(EstimateTable.NETWORK_TYPE_UNKNOWN);
    }
}
