// Stand-in for the player engine's audio attributes (obfuscated `k0_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class k0_2 {
}
