// Stands in for the media engine's Format.Builder: open fields, unset numbers are Format.NO_VALUE.
package com.lanlano.buffer;

import java.util.List;

public final class FormatBuilder {
    public String id;
    public String sampleMimeType;
    public String codecs;
    public String language;
    public int roleFlags;
    public int channelCount = Format.NO_VALUE;
    public int sampleRate = Format.NO_VALUE;
    public int maxInputSize = Format.NO_VALUE;
    public int pcmEncoding = Format.NO_VALUE;
    public List<byte[]> initializationData;
    public Object metadata;
}
