// Stand-in for the player engine's metadata event (obfuscated `M9`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class M9 {
}
