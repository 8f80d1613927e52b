// Stands in for the media engine's Format: what a track carries, compared by value.
package com.lanlano.buffer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class Format {
    public static final int NO_VALUE = -1;
    public final String id;
    public final String sampleMimeType;
    public final String codecs;
    public final String language;
    public final int roleFlags;
    public final int channelCount;
    public final int sampleRate;
    public final int maxInputSize;
    public final int pcmEncoding;
    public final List<byte[]> initializationData;
    public final Object metadata;

    public Format(FormatBuilder b) {
        id = b.id;
        sampleMimeType = b.sampleMimeType;
        codecs = b.codecs;
        language = b.language;
        roleFlags = b.roleFlags;
        channelCount = b.channelCount;
        sampleRate = b.sampleRate;
        maxInputSize = b.maxInputSize;
        pcmEncoding = b.pcmEncoding;
        initializationData = b.initializationData == null ? Collections.emptyList() : b.initializationData;
        metadata = b.metadata;
    }

    public FormatBuilder buildUpon() {
        FormatBuilder b = new FormatBuilder();
        b.id = id;
        b.sampleMimeType = sampleMimeType;
        b.codecs = codecs;
        b.language = language;
        b.roleFlags = roleFlags;
        b.channelCount = channelCount;
        b.sampleRate = sampleRate;
        b.maxInputSize = maxInputSize;
        b.pcmEncoding = pcmEncoding;
        b.initializationData = initializationData;
        b.metadata = metadata;
        return b;
    }

    /**
     * This sample format completed from the format a playlist declares: the declared id and role
     * win, and the declared codecs and language fill what the samples left open.
     */
    public Format mergeWith(Format declared) {
        if (this == declared) return this;
        FormatBuilder b = buildUpon();
        b.id = declared.id;
        b.roleFlags = roleFlags | declared.roleFlags;
        // Declared codecs are copied whole here, whereas the media engine takes only the declared
        // codecs of this track's type, and only when exactly one remains.
        if (codecs == null) b.codecs = declared.codecs;
        // For audio and text tracks the media engine lets a declared language replace this one;
        // this stub only fills a missing language.
        if (language == null) b.language = declared.language;
        return new Format(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Format)) return false;
        Format f = (Format) o;
        if (roleFlags != f.roleFlags || channelCount != f.channelCount || sampleRate != f.sampleRate
                || maxInputSize != f.maxInputSize || pcmEncoding != f.pcmEncoding
                || !Objects.equals(id, f.id) || !Objects.equals(sampleMimeType, f.sampleMimeType)
                || !Objects.equals(codecs, f.codecs) || !Objects.equals(language, f.language)
                || !Objects.equals(metadata, f.metadata)
                || initializationData.size() != f.initializationData.size()) {
            return false;
        }
        for (int i = 0; i < initializationData.size(); i++) {
            if (!Arrays.equals(initializationData.get(i), f.initializationData.get(i))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, sampleMimeType, codecs, language, roleFlags, channelCount, sampleRate);
    }
}
