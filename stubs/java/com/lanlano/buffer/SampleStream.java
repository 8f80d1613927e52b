// Stands in for the media engine's SampleStream: a track's samples as a renderer reads them.
package com.lanlano.buffer;

import java.io.IOException;

public interface SampleStream {
    boolean isReady();

    void maybeThrowError() throws IOException;

    int readData(Holder formatHolder, SampleBuffer buffer, int readFlags);

    int skipData(long positionUs);
}
