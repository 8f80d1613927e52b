// Stand-in for the player engine's HLS playlist tracker (obfuscated `d9_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class d9_2 {
    public d9_2(m1_2 data, n8_2 policy, lg parser) {
    }
}
