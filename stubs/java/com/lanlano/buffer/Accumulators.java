// Stands in for Guava's ImmutableList.builder().
package com.lanlano.buffer;

public final class Accumulators {
    private Accumulators() {
    }

    public static Accumulator builder() {
        return new Accumulator();
    }
}
