// Stands in for the media engine's ElementaryStreamReader: turns one elementary stream of a
// transport stream into samples.
package com.lanlano.buffer;

public interface ElementaryStreamReader {
    void seek();

    void createTracks(TrackOutputs output, TrackIdGenerator idGenerator);

    void packetStarted(int flags, long timeUs);

    void consume(ByteReader data) throws ParserException;

    void packetFinished(boolean isEndOfInput);
}
