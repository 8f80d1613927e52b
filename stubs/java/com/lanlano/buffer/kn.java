// Stand-in for the player engine's DASH manifest parser (obfuscated `kn`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public interface kn {
}
