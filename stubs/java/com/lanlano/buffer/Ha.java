// Stand-in for the player engine's event flags (obfuscated `Ha`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class Ha {
}
