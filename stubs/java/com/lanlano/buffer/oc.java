// Stand-in for the player engine's player builder (obfuscated `oc`); the engine is a renderer, see yc.
package com.lanlano.buffer;

import android.content.Context;

public class oc {
    public final Context a;
    public boolean q;

    public oc(Context context, p1_2 config) {
        a = context;
    }
}
