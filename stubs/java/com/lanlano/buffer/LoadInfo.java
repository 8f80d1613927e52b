// Stands in for the media engine's LoadEventInfo: what a load fetched and how long it took.
package com.lanlano.buffer;

public final class LoadInfo {
    public final String uri;
    public final long bytesLoaded;
    public final long loadDurationMs;

    public LoadInfo(String uri, long bytesLoaded, long loadDurationMs) {
        this.uri = uri;
        this.bytesLoaded = bytesLoaded;
        this.loadDurationMs = loadDurationMs;
    }
}
