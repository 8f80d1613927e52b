// Stands in for the media engine's media period info: the format a track was announced with.
package com.lanlano.buffer;

public class MediaInfo {
    public Format format;

    public MediaInfo(Format format) {
        this.format = format;
    }
}
