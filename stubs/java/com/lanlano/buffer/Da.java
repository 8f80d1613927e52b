// Stand-in for the player engine's playback error: errorCode g, cause chain kept; Http carries a bad HTTP status (obfuscated `Da`); the engine is a renderer, see yc.
package com.lanlano.buffer;

import java.io.IOException;

public class Da extends Exception {
    public final int g;

    public Da(int errorCode, Throwable cause) {
        super(cause);
        g = errorCode;
    }

    public static final class Http extends IOException {
        public final int code;

        public Http(int code) {
            super("Response code: " + code);
            this.code = code;
        }
    }
}
