// Stand-in for the player engine's media item: local configuration b (obfuscated `al`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class al {
    public static final int g = 0;
    public final xk b;

    public al(String id, uk clipping, xk local, wk live, el metadata, yk request) {
        b = local;
    }
}
