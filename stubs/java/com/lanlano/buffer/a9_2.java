// Stand-in for the player engine's extractor factory (obfuscated `a9_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class a9_2 {
    public boolean c;
}
