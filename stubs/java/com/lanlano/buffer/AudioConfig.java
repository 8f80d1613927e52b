// Stands in for the media engine's AacUtil.Config: what an AAC AudioSpecificConfig declares.
package com.lanlano.buffer;

public final class AudioConfig {
    public final int sampleRate;
    public final int channelCount;
    public final String codecs;

    public AudioConfig(int sampleRate, int channelCount, String codecs) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.codecs = codecs;
    }
}
