// Stand-in for the player engine's renderers factory (obfuscated `m9`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class m9 {
    public Object h;
    public int g;
}
