/*
 * Lazily yields the elements of a wrapped iterator that pass a filter: in mode 0 an ItemPredicate
 * decides, and in mode 1 membership in the source's allowed collection decides. hasNext looks
 * ahead, stores the first match in nextItem and records that in state; next hands it out and
 * resets state so the following hasNext searches again.
 */
package com.lanlano.buffer;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilteredIterator extends BaseIterator {

    // States: 1 = item ready, 2 = not computed yet, 3 = done, 4 = computing.
    public int mode;
    public Iterator iterator;
    public Object filter;
    public int state = 2;
    public Object nextItem;

    /**
     * Leaves iterator and filter null, so both must be set before hasNext is called.
     */
    public FilteredIterator() {}

    public FilteredIterator(Iterator iterator, ItemPredicate predicate) {
        this.mode = 0;
        this.iterator = iterator;
        this.filter = predicate;
    }

    public FilteredIterator(FilterSource source) {
        this.mode = 1;
        this.filter = source;
        this.iterator = source.items.iterator();
    }

    @Override
    public boolean hasNext() {
        if (state == 4) throw new IllegalStateException();
        // How StateUtils.classify maps state is defined there; a result of 0 answers true and 2
        // answers false without touching the iterator, and anything else runs a search.
        switch (StateUtils.classify(state)) {
            case 0: return true;
            case 2: return false;
            default: {
                // Marking the state as computing first makes a nested hasNext call, for example
                // from inside the predicate, throw instead of searching again.
                state = 4;
                switch (mode) {
                    case 0: {
                        ItemPredicate predicate = (ItemPredicate) filter;
                        while (iterator.hasNext()) {
                            Object item = iterator.next();
                            if (predicate.accept(item)) { nextItem = item; state = 1; return true; }
                        }
                        break;
                    }
                    default: {
                        FilterSource source = (FilterSource) filter;
                        while (iterator.hasNext()) {
                            Object item = iterator.next();
                            if (source.allowed.contains(item)) { nextItem = item; state = 1; return true; }
                        }
                        break;
                    }
                }
                nextItem = null;
                // Once the source runs out, the done state sticks, and the wrapped iterator is not
                // asked again.
                state = 3;
                return false;
            }
        }
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        // Resetting to "not computed" makes the next hasNext search past the item just returned.
        state = 2;
        Object result = nextItem;
        nextItem = null;
        return result;
    }
}
