// Stands in for the media engine's DefaultBandwidthMeter.Builder.
package com.lanlano.buffer;

import android.content.Context;

import java.util.HashMap;

public final class BandwidthMeterBuilder {
    public final Context context;
    public final HashMap<Integer, Long> estimates;
    public int windowSize = 2000;
    public Clock clock = Clock.DEFAULT;
    public boolean resetOnChange = true;

    public BandwidthMeterBuilder(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
        // Fixed defaults; the media engine picks its initial estimates by the device's country.
        this.estimates = new HashMap<>(BandwidthMeter.defaultEstimates.estimates);
    }
}
