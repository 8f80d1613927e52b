// Stand-in for the player engine's track selector (obfuscated `fa`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class fa {
    public y9 params = new y9(null);

    public y9 e() {
        return params;
    }

    public void b(k0_2 attributes) {
    }
}
