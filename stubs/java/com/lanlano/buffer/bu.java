// Stand-in for the player engine's timeline (obfuscated `bu`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class bu {
    public boolean empty = true;

    public boolean p() {
        return empty;
    }

    public au m(int window, au into, long offset) {
        return into;
    }

    public zt g(Object uid, zt into) {
        return into;
    }
}
