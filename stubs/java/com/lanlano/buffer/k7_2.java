// Stand-in for the player engine's DASH media source (obfuscated `k7_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class k7_2 extends j3_2 {
    public k7_2(al item, t0 data, kn parser, q8_2 chunks, n8_2 sources, n8_2 drm, n8_2 policy) {
        super(item, data);
    }
}
