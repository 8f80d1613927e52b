// Stand-in for the player engine's text cue (obfuscated `K2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class K2 {
    public final CharSequence a;

    public K2(CharSequence text) {
        a = text;
    }
}
