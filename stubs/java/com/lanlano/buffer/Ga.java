// Stand-in for the player engine's available commands event (obfuscated `Ga`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class Ga {
}
