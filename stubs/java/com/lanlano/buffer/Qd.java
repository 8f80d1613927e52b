// Stand-in for the player engine's track group reference (obfuscated `Qd`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class Qd {
}
