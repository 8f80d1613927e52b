// Stand-in for the player engine's default extractors (obfuscated `z8_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class z8_2 {
}
