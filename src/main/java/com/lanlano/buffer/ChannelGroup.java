/*
 * Holds a named group of items with an enabled flag; the constructor wraps the given list in an
 * unmodifiable view, so later changes to the original list still show through.
 */
package com.lanlano.buffer;

import java.util.Collections;
import java.util.List;

public abstract class ChannelGroup implements GroupSource {
    public final String name;
    public final List items;
    public final boolean enabled;

    public ChannelGroup(String name, List items, boolean enabled) {
        this.name = name;
        this.items = Collections.unmodifiableList(items);
        this.enabled = enabled;
    }
}
