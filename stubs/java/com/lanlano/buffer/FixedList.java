// Stands in for Guava's ImmutableList: a list that cannot change.
package com.lanlano.buffer;

import java.util.AbstractList;
import java.util.RandomAccess;

public class FixedList extends AbstractList<Object> implements RandomAccess {
    private final Object[] items;

    public FixedList(Object[] items) {
        this.items = items.clone();
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
