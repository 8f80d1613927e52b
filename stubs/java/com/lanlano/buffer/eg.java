// Stand-in for the player engine's HLS media source (obfuscated `eg`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class eg extends j3_2 {
    public eg(al item, m1_2 data, a9_2 extractors, n8_2 sources, n8_2 drm, n8_2 policy, d9_2 tracker) {
        super(item, data.a);
    }
}
