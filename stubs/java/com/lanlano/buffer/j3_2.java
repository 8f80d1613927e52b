// Stand-in for the player engine's media source: item and data source factory (obfuscated `j3_2`); the engine is a renderer, see yc.
package com.lanlano.buffer;

public class j3_2 {
    public final al item;
    public final t0 data;

    public j3_2(al item, t0 data) {
        this.item = item;
        this.data = data;
    }
}
