// Stand-in for the player engine's immutable list (obfuscated `xh`); the engine is a renderer, see yc.
package com.lanlano.buffer;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

public class xh extends AbstractList<Object> {
    public static final vh h = new vh(Collections.emptyList().listIterator());
    final List<Object> items;

    public xh(List<Object> items) {
        this.items = items;
    }

    @Override public Object get(int i) { return items.get(i); }

    @Override public int size() { return items.size(); }

    @Override public E7 listIterator(int i) { return new E7(items.listIterator(i)); }
}
