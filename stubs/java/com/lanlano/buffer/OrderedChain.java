// Stands in for Guava's ComparisonChain once decided: later comparisons are skipped.
package com.lanlano.buffer;

import java.util.Comparator;

public final class OrderedChain extends ComparisonChain {
    private final int result;

    /**
     * Guava's decided chain holds only -1 or 1; this one keeps any int it is given.
     */
    public OrderedChain(int result) {
        this.result = result;
    }

    @Override
    public ComparisonChain compare(int left, int right) {
        return this;
    }

    @Override
    public ComparisonChain compare(Object left, Object right, Comparator comparator) {
        return this;
    }

    @Override
    public ComparisonChain compareTrueFirst(boolean left, boolean right) {
        return this;
    }

    @Override
    public ComparisonChain compareFalseFirst(boolean left, boolean right) {
        return this;
    }

    @Override
    public int result() {
        return result;
    }
}
