// Stands in for the switch map the compiler made for Guava's AbstractIterator.State.
package com.lanlano.buffer;

public final class StateUtils {
    private StateUtils() {
    }

    /**
     * The iterator states are numbered from 1 (ready, not computed, done, computing); this gives
     * their order from 0, so ready is 0 and done is 2.
     */
    public static int classify(int state) {
        return state - 1;
    }
}
