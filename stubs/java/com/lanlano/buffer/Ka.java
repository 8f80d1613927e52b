// Stand-in for the player engine's player handle in onEvents (obfuscated `Ka`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class Ka {
}
