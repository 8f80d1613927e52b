// Stand-in for the player engine's track selection parameters: overrides p, disabled types q (obfuscated `y9`); the engine is a renderer, see yc.
package com.lanlano.buffer;

import java.util.HashMap;
import java.util.HashSet;

public class y9 {
    public final HashMap<Object, Object> p = new HashMap<>();
    public final HashSet<Integer> q = new HashSet<>();

    public y9(x9 b) {
        if (b != null) {
            p.putAll(b.p);
            q.addAll(b.q);
        }
    }
}
