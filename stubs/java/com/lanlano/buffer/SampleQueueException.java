// Stands in for the media engine's SampleQueueMappingException: a track group got no sample queue.
package com.lanlano.buffer;

import java.io.IOException;

public final class SampleQueueException extends IOException {
    public SampleQueueException(String message) {
        super(message);
    }
}
