// Stand-in for the player engine's media item in transitions (obfuscated `k9`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class k9 {
}
