package com.lanlano.buffer;

/** Mutable box for a single object. */
public final class ValueHolder {
    /**
     * Public, unsynchronized and possibly null.
     */
    public Object value;
}
