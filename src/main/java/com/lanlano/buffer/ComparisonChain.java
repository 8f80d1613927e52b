/*
 * Declares a comparison chain in which each compare step returns the chain to continue with and
 * result() yields the final ordering, with three shared instances: ACTIVE, LESS and GREATER.
 */
package com.lanlano.buffer;

import java.util.Comparator;

public abstract class ComparisonChain {
    public static final UnsetChain ACTIVE = new UnsetChain();
    public static final OrderedChain LESS = new OrderedChain(-1);
    public static final OrderedChain GREATER = new OrderedChain(1);

    public abstract ComparisonChain compare(int left, int right);

    public abstract ComparisonChain compare(Object left, Object right, Comparator comparator);

    public abstract ComparisonChain compareTrueFirst(boolean left, boolean right);

    public abstract ComparisonChain compareFalseFirst(boolean left, boolean right);

    public abstract int result();
}
