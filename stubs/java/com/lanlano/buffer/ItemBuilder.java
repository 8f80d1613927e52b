// Stands in for the track selector's per-renderer factory of track choices.
package com.lanlano.buffer;

public interface ItemBuilder {
    ItemList buildItems(int rendererIndex, Batch group, int[] formatSupports);
}
