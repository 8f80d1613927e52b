// Stands in for Guava's UnmodifiableIterator.
package com.lanlano.buffer;

import java.util.Iterator;

public abstract class BaseIterator implements Iterator<Object> {
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
