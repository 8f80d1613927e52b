// Stands in for the codec list's lookup key: a codec name as asked for, with the MIME type it should take.
package com.lanlano.buffer;

public final class Query {
    public final String text;
    public final String mimeType;

    public Query(String text, String mimeType) {
        this.text = text;
        this.mimeType = mimeType;
    }
}
