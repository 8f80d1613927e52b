// Stands in for a drawing library's style wrapper, whose inner style carries the fill.
package com.lanlano.buffer;

public final class Wrapper {
    public final Inner inner;

    public Wrapper(Inner inner) {
        this.inner = inner;
    }

    public static final class Inner {
        public final Fill fill;

        public Inner(Fill fill) {
            this.fill = fill;
        }
    }
}
