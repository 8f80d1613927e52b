// Stand-in for the player engine's playback info: timeline a, period ids b/k, tracks i.j, buffered q (us), suppression n (obfuscated `tn`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class tn {
    public final bu a = new bu();
    public final Id b = new Id(), k = b;
    public final Sel i = new Sel();
    public long q;
    public int n;

    public static class Id {
        public Object a;
        public int b = -1;
        public long d;

        public boolean b() {
            return b != -1;
        }
    }

    public static class Sel {
        public Object j = new tu(new xh(new java.util.ArrayList<>()));
    }
}
