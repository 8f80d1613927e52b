// Stands in for a drawing library's letter spacing.
package com.lanlano.buffer;

public final class Spacing {
    public final float em;

    public Spacing(float em) {
        this.em = em;
    }
}
