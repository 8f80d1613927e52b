// Stand-in for the player engine's track group: type c, formats d (obfuscated `iu`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class iu {
    public final int c;
    public final ce[] d;

    public iu(int type, ce[] formats) {
        c = type;
        d = formats;
    }
}
