// Stand-in for the player engine's small event/factory lambda; kind 10 reports audio attributes to a listener (obfuscated `y4_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class y4_2 {
    public final int kind;
    public final Object arg;

    public y4_2(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    public void accept(Ia listener) {
        if (kind == 10) listener.onAudioAttributesChanged((k0_2) arg);
    }
}
