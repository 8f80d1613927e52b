// Stands in for the player library's device-quirk holder type (implemented by FireTvDetector).
package com.lanlano.buffer;

public interface Platform {
}
