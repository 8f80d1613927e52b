// Stands in for Guava's ComparisonChain while still undecided: each comparison picks the chain to go on with.
package com.lanlano.buffer;

import java.util.Comparator;

public final class UnsetChain extends ComparisonChain {
    private static ComparisonChain classify(int result) {
        return result < 0 ? LESS : result > 0 ? GREATER : ACTIVE;
    }

    @Override
    public ComparisonChain compare(int left, int right) {
        return classify(Integer.compare(left, right));
    }

    @Override
    public ComparisonChain compare(Object left, Object right, Comparator comparator) {
        return classify(comparator.compare(left, right));
    }

    @Override
    public ComparisonChain compareTrueFirst(boolean left, boolean right) {
        return classify(Boolean.compare(right, left));
    }

    @Override
    public ComparisonChain compareFalseFirst(boolean left, boolean right) {
        return classify(Boolean.compare(left, right));
    }

    @Override
    public int result() {
        return 0;
    }
}
