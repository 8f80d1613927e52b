// Stands in for a drawing library's translation.
package com.lanlano.buffer;

public final class Offset {
    public final float dx;
    public final float dy;

    public Offset(float dx, float dy) {
        this.dx = dx;
        this.dy = dy;
    }
}
