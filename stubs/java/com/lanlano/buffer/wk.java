// Stand-in for the player engine's live configuration (obfuscated `wk`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class wk {
    public wk(vk builder) {
    }
}
