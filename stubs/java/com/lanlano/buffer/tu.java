// Stand-in for the player engine's tracks (obfuscated `tu`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class tu {
    public final xh a;

    public tu(xh groups) {
        a = groups;
    }
}
