// Stand-in for the player engine's HLS data source factory (obfuscated `m1_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class m1_2 {
    public final t0 a;

    public m1_2(t0 data) {
        a = data;
    }
}
