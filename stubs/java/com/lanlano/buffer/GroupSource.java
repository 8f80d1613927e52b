// Stands in for the library type that ChannelGroup implements: a named group of items.
package com.lanlano.buffer;

public interface GroupSource {
}
