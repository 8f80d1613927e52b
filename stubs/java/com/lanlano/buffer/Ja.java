// Stand-in for the player engine's position info (obfuscated `Ja`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class Ja {
}
