// Stand-in for the player engine's unmodifiable list iterator (obfuscated `vh`); the engine is a renderer, see yc.
package com.lanlano.buffer;

import java.util.ListIterator;

public class vh implements ListIterator<Object> {
    final ListIterator<Object> it;

    public vh(ListIterator<Object> it) {
        this.it = it;
    }

    public boolean hasNext() { return it.hasNext(); }
    public Object next() { return it.next(); }
    public boolean hasPrevious() { return it.hasPrevious(); }
    public Object previous() { return it.previous(); }
    public int nextIndex() { return it.nextIndex(); }
    public int previousIndex() { return it.previousIndex(); }
    public void remove() { throw new UnsupportedOperationException(); }
    public void set(Object o) { throw new UnsupportedOperationException(); }
    public void add(Object o) { throw new UnsupportedOperationException(); }
}
