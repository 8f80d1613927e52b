// Stand-in for the player engine's live configuration builder (obfuscated `vk`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class vk {
}
