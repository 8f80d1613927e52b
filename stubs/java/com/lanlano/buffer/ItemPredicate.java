// Stands in for Guava's Predicate.
package com.lanlano.buffer;

public interface ItemPredicate {
    boolean accept(Object item);
}
