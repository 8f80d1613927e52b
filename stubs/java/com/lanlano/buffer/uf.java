// Stand-in for the player engine's default HLS extractor factory (obfuscated `uf`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class uf {
    public static final a9_2 a = new a9_2();
}
