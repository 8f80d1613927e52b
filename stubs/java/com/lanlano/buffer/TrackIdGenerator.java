// Stands in for the media engine's TsPayloadReader.TrackIdGenerator: hands out track ids and the
// format ids built from them.
package com.lanlano.buffer;

public final class TrackIdGenerator {
    private static final int ID_UNSET = Integer.MIN_VALUE;
    private final String formatIdPrefix;
    private final int firstTrackId;
    private final int trackIdIncrement;
    /**
     * Unlike the library's getters, which throw before generateNewId, these public fields can be
     * read with no check.
     */
    public int trackId;
    public String formatId;

    public TrackIdGenerator(int programNumber, int firstTrackId, int trackIdIncrement) {
        this.formatIdPrefix = programNumber != ID_UNSET ? programNumber + "/" : "";
        this.firstTrackId = firstTrackId;
        this.trackIdIncrement = trackIdIncrement;
        this.trackId = ID_UNSET;
        this.formatId = "";
    }

    public void generateNewId() {
        trackId = trackId == ID_UNSET ? firstTrackId : trackId + trackIdIncrement;
        formatId = formatIdPrefix + trackId;
    }

    public void maybeThrowUninitialized() {
        if (trackId == ID_UNSET) {
            throw new IllegalStateException("generateNewId() must be called before retrieving ids.");
        }
    }
}
