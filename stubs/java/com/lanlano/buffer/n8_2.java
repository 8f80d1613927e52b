// Stand-in for the player engine's small default-object factory (obfuscated `n8_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class n8_2 implements lg {
    public static final n8_2 i = new n8_2(0);

    public n8_2(int kind) {
    }
}
