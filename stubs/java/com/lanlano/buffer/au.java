// Stand-in for the player engine's timeline window (obfuscated `au`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class au {
    public long m;
}
