// Stand-in for the player engine's DASH manifest parser (obfuscated `c7_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class c7_2 implements kn {
}
