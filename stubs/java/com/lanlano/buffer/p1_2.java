// Stand-in for the player engine's player config (obfuscated `p1_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class p1_2 {
    public boolean a;
    public Object b, c;
}
