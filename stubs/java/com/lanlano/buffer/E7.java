// Stand-in for the player engine's unmodifiable list iterator, as PlayerEventListener names it (a kind of vh) (obfuscated `E7`); the engine is a renderer, see yc.
package com.lanlano.buffer;

import java.util.ListIterator;

public class E7 extends vh {
    public E7(ListIterator<Object> it) {
        super(it);
    }
}
