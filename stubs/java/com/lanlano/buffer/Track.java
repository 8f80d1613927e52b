// Stands in for the media engine's track handle: a payload with its format.
package com.lanlano.buffer;

public interface Track {
    Object getPayload();

    Format getFormat();
}
