// Stands in for the media engine's time-to-sample-position mapping.
package com.lanlano.buffer;

public interface TimeScaler {
    long scaleClamp(long timeUs);
}
