// Stand-in for the player engine's track selection parameters event (obfuscated `Od`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class Od {
}
