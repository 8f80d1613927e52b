// Stand-in for the player engine's progressive media source (obfuscated `ip`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class ip extends j3_2 {
    public ip(al item, t0 data, y4_2 extractors, n8_2 drm, n8_2 policy) {
        super(item, data);
    }
}
