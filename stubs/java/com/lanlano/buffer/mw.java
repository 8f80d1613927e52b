// Stand-in for the player engine's video size (obfuscated `mw`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class mw {
    public int a, b;
    public float d = 1f;
}
