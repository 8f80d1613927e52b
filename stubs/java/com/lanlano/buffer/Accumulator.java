// Stands in for Guava's ImmutableList.Builder (also used as the plain collector of a consumer).
package com.lanlano.buffer;

import java.util.ArrayList;

public final class Accumulator {
    private final ArrayList<Object> items = new ArrayList<>();

    public Accumulator add(Object item) {
        items.add(item);
        return this;
    }

    public ItemList build() {
        return new ItemList(items.toArray());
    }
}
