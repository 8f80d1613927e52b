// Stand-in for the player engine's clipping configuration (obfuscated `uk`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class uk {
    public uk(n8_2 builder) {
    }
}
