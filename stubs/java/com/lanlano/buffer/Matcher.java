// Stands in for the codec list's scoring function: 1 when a candidate fits, 0 when not.
package com.lanlano.buffer;

public interface Matcher {
    int matches(Object value);
}
