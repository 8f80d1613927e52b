// Stand-in for the player engine's playback parameters event (obfuscated `Fa`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class Fa {
}
