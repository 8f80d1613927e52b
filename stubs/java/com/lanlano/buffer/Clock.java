// Stands in for the media engine's Clock.
package com.lanlano.buffer;

import android.os.SystemClock;

public interface Clock {
    Clock DEFAULT = SystemClock::elapsedRealtime;

    long elapsedRealtime();
}
