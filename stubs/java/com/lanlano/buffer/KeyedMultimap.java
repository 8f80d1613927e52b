// Stands in for Guava's AbstractMapBasedMultimap: lists of values by key, with a total count.
package com.lanlano.buffer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyedMultimap {
    public final Map<Object, List<Object>> map = new HashMap<>();
    public int totalSize;
}
