// Stand-in for the player engine's track format: id a, language d (obfuscated `ce`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class ce {
    public final String a, d;

    public ce(String id, String language) {
        a = id;
        d = language;
    }
}
