// Stands in for the track selector's parameters that each track choice is judged by.
package com.lanlano.buffer;

public final class Source {
    public final String preferredLanguage;
    public final int maxChannelCount;

    public Source(String preferredLanguage, int maxChannelCount) {
        this.preferredLanguage = preferredLanguage;
        this.maxChannelCount = maxChannelCount;
    }
}
