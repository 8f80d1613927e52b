// Stands in for Guava's ImmutableList.Builder as the analytics collector uses it.
package com.lanlano.buffer;

import java.util.ArrayList;

public final class ListBuilder {
    private final ArrayList<Object> items = new ArrayList<>();

    public ListBuilder add(Object item) {
        items.add(Initializer.checkNotNull(item));
        return this;
    }

    public FixedList build() {
        return new FixedList(items.toArray());
    }
}
