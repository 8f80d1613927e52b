// Stand-in for the player engine's video size, as PlayerEventListener names it (a kind of mw) (obfuscated `Be`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class Be extends mw {
    public Be(int width, int height) {
        a = width;
        b = height;
    }
}
