// Stand-in for the player engine's DASH chunk source factory (obfuscated `q8_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class q8_2 {
    public final Object j = new a9_2();

    public q8_2(t0 data) {
    }
}
