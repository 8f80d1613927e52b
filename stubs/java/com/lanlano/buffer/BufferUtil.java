// Stands in for the media engine's Util helpers.
package com.lanlano.buffer;

import java.util.List;

public final class BufferUtil {
    private BufferUtil() {
    }

    public static long clamp(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }

    /** Removes the elements from fromIndex (inclusive) to toIndex (exclusive). */
    public static void removeRange(List<?> list, int fromIndex, int toIndex) {
        Initializer.checkArgument(fromIndex >= 0 && toIndex <= list.size() && fromIndex <= toIndex);
        if (fromIndex != toIndex) {
            list.subList(fromIndex, toIndex).clear();
        }
    }
}
