// Stands in for Guava's ImmutableList.copyOf.
package com.lanlano.buffer;

import java.util.Collection;

public final class ListUtils {
    private ListUtils() {
    }

    public static FixedList copyOf(Collection<?> items) {
        // Guava's copyOf rejects nulls; this keeps them.
        return new FixedList(items.toArray());
    }
}
