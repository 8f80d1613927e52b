// Stand-in for the player engine's audio attributes built for a content type (obfuscated `n1_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class n1_2 extends k0_2 {
    public n1_2(int contentType) {
    }
}
