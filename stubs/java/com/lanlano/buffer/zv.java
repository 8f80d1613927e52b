// Stand-in for the player engine's util (obfuscated `zv`); the engine is a renderer, see yc.
package com.lanlano.buffer;

import android.net.Uri;

import java.util.Objects;

public class zv {
    // Content type from the path: 0 DASH, 2 HLS, 4 other.
    public static int C(Uri uri) {
        String p = uri.getPath() == null ? "" : uri.getPath().toLowerCase(java.util.Locale.US);
        return p.endsWith(".m3u8") ? 2 : p.endsWith(".mpd") ? 0 : 4;
    }

    public static boolean a(Object x, Object y) {
        return Objects.equals(x, y);
    }

    // Microseconds to milliseconds; the unset and end markers pass through.
    public static long T(long us) {
        return us == -9223372036854775807L || us == Long.MIN_VALUE ? us : us / 1000;
    }

    public static int i(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
