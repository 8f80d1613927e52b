// Stand-in for the player engine's seekable player interface (obfuscated `h1_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public interface h1_2 {
    void a(long positionMs);
}
