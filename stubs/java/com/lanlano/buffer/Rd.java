// Stand-in for the player engine's tracks-changed event (obfuscated `Rd`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class Rd {
}
