// Stand-in for the player engine's audio focus and wake lock managers (nothing to hold on a renderer stand-in) (obfuscated `b2_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class b2_2 {
    public void b(k0_2 attributes) {
    }

    public void b(boolean enabled) {
    }

    // Focus result for a play request: 1 = granted.
    public int d(int playbackState, boolean playWhenReady) {
        return 1;
    }
}
