// Stand-in for the player engine's HTTP data source factory: connect a and read b timeouts, cross-protocol c, properties d, user agent e (obfuscated `e9_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class e9_2 {
    public int a = 8000, b = 8000;
    public boolean c;
    public Object d = new t0();
    public String e;

    public e9_2(int kind) {
    }
}
