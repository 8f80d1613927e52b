// Stand-in for the player engine's player base type that yc extends (obfuscated `A5`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public abstract class A5 {
    public abstract long g_4();

    public abstract void w(j3_2 source);

    public abstract void s();

    public abstract void x(boolean playWhenReady);
}
