// Stands in for the AndroidX Tracing library's check (androidx.tracing.Trace.isEnabled).
package tracing;

import android.os.Build;
import android.os.Trace;

public final class TraceEnabled {
    private TraceEnabled() {
    }

    /** True while a system trace is being recorded; sections are only worth opening then. */
    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= 29 && Trace.isEnabled();
    }
}
