// Stand-in for the player engine's media metadata (obfuscated `el`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class el {
    public static final el y = new el();
}
