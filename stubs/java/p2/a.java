// Host app stand-in: the host's device helper (obfuscated p2.a); k() tells a TV (leanback) device.
package p2;

import android.content.Context;
import android.content.pm.PackageManager;

public final class a {
    private a() {
    }

    public static boolean k(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
    }
}
