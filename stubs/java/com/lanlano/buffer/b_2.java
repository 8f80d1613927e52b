// Stand-in for the player engine's assertions (obfuscated `b_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class b_2 {
    public static void p(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }
}
