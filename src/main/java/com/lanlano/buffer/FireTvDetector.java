/*
 * Flags, once when the class loads, an Amazon device whose model is AFTM or AFTB.
 */
package com.lanlano.buffer;

public abstract class FireTvDetector implements Platform {
    public static final boolean isFireTv = "Amazon".equals(DeviceInfo.MANUFACTURER)
        && ("AFTM".equals(DeviceInfo.MODEL) || "AFTB".equals(DeviceInfo.MODEL));
}
