/*
 * Holds per-renderer types, track groups, per-track format support and mixed-MIME support, plus a
 * separate unmapped group array, all stored by reference. rendererCount comes from rendererTypes
 * alone, so the other per-renderer arrays are expected to match its length.
 */
package com.lanlano.buffer;

public final class MappedTrackInfo {
    public final int[] rendererMixedMimeTypeSupport;
    public final int[][][] rendererFormatSupport;
    public final int rendererCount;
    public final int[] rendererTypes;
    public final TrackGroupArray[] trackGroupArrays;
    public final TrackGroupArray unmappedTrackGroups;


    public MappedTrackInfo(int[] rendererTypes, TrackGroupArray[] trackGroupArrays, int[] rendererMixedMimeTypeSupport, int [][][] rendererFormatSupport, TrackGroupArray unmappedTrackGroups) {
        this.rendererTypes = rendererTypes;
        this.trackGroupArrays = trackGroupArrays;
        this.rendererFormatSupport = rendererFormatSupport;
        this.rendererMixedMimeTypeSupport = rendererMixedMimeTypeSupport;
        this.unmappedTrackGroups = unmappedTrackGroups;
        this.rendererCount = rendererTypes.length;
    }
}
