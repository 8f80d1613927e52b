// Stands in for Guava's ImmutableList as the track selector returns it.
package com.lanlano.buffer;

public final class ItemList extends FixedList {
    public ItemList(Object[] items) {
        super(items);
    }
}
