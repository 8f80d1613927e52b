// Stands in for the media engine's Util device fields, read once from android.os.Build.
package com.lanlano.buffer;

import android.os.Build;

public final class DeviceInfo {
    public static final String MANUFACTURER = Build.MANUFACTURER;
    public static final String MODEL = Build.MODEL;

    private DeviceInfo() {
    }
}
