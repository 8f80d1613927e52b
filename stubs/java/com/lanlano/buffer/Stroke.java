// Stands in for a drawing library's stroke style.
package com.lanlano.buffer;

public final class Stroke {
    public final int color;
    public final float width;

    public Stroke(int color, float width) {
        this.color = color;
        this.width = width;
    }
}
