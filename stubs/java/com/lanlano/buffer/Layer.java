// Stands in for a drawing library's layer that nodes belong to.
package com.lanlano.buffer;

public final class Layer {
    public final String name;

    public Layer(String name) {
        this.name = name;
    }
}
