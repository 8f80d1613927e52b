// Stand-in for the player engine's HLS playlist parser factory (obfuscated `lg`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public interface lg {
}
