// Stand-in for the player engine's device info event (obfuscated `A4`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class A4 {
}
