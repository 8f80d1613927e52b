// Stand-in for the player engine's request metadata (obfuscated `yk`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class yk {
    public static final yk a = new yk();
}
