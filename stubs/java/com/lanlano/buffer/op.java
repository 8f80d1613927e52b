// Stand-in for the player engine's request metadata defaults (obfuscated `op`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class op {
    public static final op k = new op();
}
