// Stand-in for the player engine's track selection override (obfuscated `nu`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class nu {
    public final iu a;
    public final int b;

    public nu(iu group, int index) {
        a = group;
        b = index;
    }
}
