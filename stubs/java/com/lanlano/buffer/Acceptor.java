// Stands in for the media engine's Consumer.
package com.lanlano.buffer;

public interface Acceptor {
    void accept(Object value);
}
