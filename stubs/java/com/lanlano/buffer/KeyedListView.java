// Stands in for Guava's AbstractMapBasedMultimap.WrappedList: a key's values as a list that
// writes through to the multimap, which drops the key when the list empties.
package com.lanlano.buffer;

import java.util.AbstractList;
import java.util.List;

public class KeyedListView extends AbstractList<Object> {
    public final KeyedMultimap parent;
    public final Object key;
    public final List<Object> delegate;
    public final KeyedListView ancestor;

    public KeyedListView(KeyedMultimap parent, Object key, List delegate, KeyedListView ancestor) {
        this.parent = parent;
        this.key = key;
        this.delegate = delegate;
        this.ancestor = ancestor;
    }

    @Override
    public Object get(int index) {
        return delegate.get(index);
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public Object set(int index, Object element) {
        return delegate.set(index, element);
    }

    @Override
    public void add(int index, Object element) {
        // Unlike Guava's wrapped list, no read or write here first re-fetches the key's list from
        // the map when this view's list is empty.
        boolean wasEmpty = delegate.isEmpty();
        delegate.add(index, element);
        parent.totalSize++;
        if (wasEmpty) addToMap();
    }

    @Override
    public Object remove(int index) {
        Object removed = delegate.remove(index);
        parent.totalSize--;
        removeIfEmpty();
        return removed;
    }

    void addToMap() {
        if (ancestor != null) ancestor.addToMap();
        else parent.map.put(key, delegate);
    }

    void removeIfEmpty() {
        if (ancestor != null) ancestor.removeIfEmpty();
        else if (delegate.isEmpty()) parent.map.remove(key);
    }
}
