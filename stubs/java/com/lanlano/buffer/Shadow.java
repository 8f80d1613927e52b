// Stands in for a drawing library's shadow style.
package com.lanlano.buffer;

public final class Shadow {
    public final float radius;
    public final float dx;
    public final float dy;
    public final int color;

    public Shadow(float radius, float dx, float dy, int color) {
        this.radius = radius;
        this.dx = dx;
        this.dy = dy;
        this.color = color;
    }
}
