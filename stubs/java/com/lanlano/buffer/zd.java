// Stand-in for the player engine's timeline event (obfuscated `zd`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class zd {
}
