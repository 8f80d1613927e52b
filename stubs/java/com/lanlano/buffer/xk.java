// Stand-in for the player engine's local configuration: uri a, stream keys c (obfuscated `xk`); the engine is a renderer, see yc.
package com.lanlano.buffer;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public class xk {
    public final Uri a;
    public final List c = Collections.EMPTY_LIST;

    public xk(Uri uri, op defaults) {
        a = uri;
    }
}
