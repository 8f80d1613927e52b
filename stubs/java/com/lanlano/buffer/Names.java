// Stands in for the codec list's naming helper: codec names are matched with or without the "OMX." prefix.
package com.lanlano.buffer;

public final class Names {
    private Names() {
    }

    public static String displayName(Query query) {
        String name = query.text;
        return name.startsWith("OMX.") ? name.substring(4) : "OMX." + name;
    }
}
