// Stand-in for the player engine's timeline period (obfuscated `zt`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class zt {
    public long e;

    public long d(int adGroup) {
        return 0L;
    }
}
