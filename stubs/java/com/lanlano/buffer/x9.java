// Stand-in for the player engine's track selection parameters builder (obfuscated `x9`); the engine is a renderer, see yc.
package com.lanlano.buffer;

import java.util.HashMap;
import java.util.HashSet;

public class x9 {
    public final HashMap<Object, Object> p = new HashMap<>();
    public final HashSet<Integer> q = new HashSet<>();

    public x9(y9 from) {
        p.putAll(from.p);
        q.addAll(from.q);
    }

    // Clears the overrides of a track type.
    public void a(int type) {
        p.keySet().removeIf(g -> ((iu) g).c == type);
    }

    // Disables or enables a track type.
    public void c(int type, boolean disabled) {
        if (disabled) q.add(type);
        else q.remove(type);
    }
}
