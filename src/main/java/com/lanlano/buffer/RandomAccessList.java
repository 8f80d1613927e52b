/*
 * A KeyedListView that adds only the RandomAccess marker, letting generic list code pick
 * index-based loops; construction passes straight to the parent.
 */
package com.lanlano.buffer;

import java.util.List;
import java.util.RandomAccess;

public final class RandomAccessList extends KeyedListView implements RandomAccess {
    public RandomAccessList(KeyedMultimap parent, Object key, List delegate, KeyedListView ancestorRef) {
        super(parent, key, delegate, ancestorRef);
    }
}
