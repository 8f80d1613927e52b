// Stand-in for the player engine's tracks group: length a, group b, support d, selected e (obfuscated `su`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class su {
    public final iu b;
    public final int a;
    public final int[] d;
    public final boolean[] e;

    public su(iu group) {
        b = group;
        a = group.d.length;
        d = new int[a];
        java.util.Arrays.fill(d, 4);
        e = new boolean[a];
    }
}
