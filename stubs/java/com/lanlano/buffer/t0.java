// Stand-in for the player engine's HTTP request properties (h, i), data source factory (a context, b HTTP factory) and filtering parser (obfuscated `t0`); the engine is a renderer, see yc.
package com.lanlano.buffer;

import java.util.HashMap;

public class t0 implements lg, kn {
    public final Object a, b;
    public Object h = new HashMap<String, String>(), i;

    public t0() {
        this(null, null);
    }

    public t0(Object a, Object b) {
        this.a = a;
        this.b = b;
    }

    public t0(Object a, Object b, int kind) {
        this(a, b);
    }
}
