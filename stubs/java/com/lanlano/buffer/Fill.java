// Stands in for a drawing library's fill style.
package com.lanlano.buffer;

public final class Fill {
    public final int color;

    public Fill(int color) {
        this.color = color;
    }
}
