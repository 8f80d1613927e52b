// Stands in for a drawing library's font style.
package com.lanlano.buffer;

public final class Font {
    public final String family;
    public final float size;

    public Font(String family, float size) {
        this.family = family;
        this.size = size;
    }
}
