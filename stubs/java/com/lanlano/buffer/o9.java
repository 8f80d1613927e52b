// Stand-in for the player engine's media metadata (obfuscated `o9`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class o9 {
}
