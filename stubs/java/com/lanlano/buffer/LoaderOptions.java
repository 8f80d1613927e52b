// Stands in for the media engine's DefaultLoadControl settings: how much media to buffer.
package com.lanlano.buffer;

public final class LoaderOptions {
    public int minBufferMs = 50000;
    public int maxBufferMs = 50000;
    public int bufferForPlaybackMs = 2500;
    public int bufferForPlaybackAfterRebufferMs = 5000;
}
