// Stands in for Guava's Sets.intersection view: the items of one collection that the other holds.
package com.lanlano.buffer;

import java.util.Collection;

public final class FilterSource {
    public final Collection<?> items;
    public final Collection<?> allowed;

    public FilterSource(Collection<?> items, Collection<?> allowed) {
        this.items = items;
        this.allowed = allowed;
    }
}
