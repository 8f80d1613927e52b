// Stands in for the media engine's FormatHolder: the value a read hands back besides the buffer.
package com.lanlano.buffer;

public final class Holder {
    public final int capacity;
    public Object value;

    public Holder() {
        this(0, (byte) 0);
    }

    /** The byte only tells this constructor apart; capacity is the room wanted by the caller. */
    public Holder(int capacity, byte unused) {
        this.capacity = capacity;
    }
}
