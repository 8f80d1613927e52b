// Stand-in for the player engine's cue group (obfuscated `L2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class L2 {
    public final xh a;

    public L2(xh cues) {
        a = cues;
    }
}
