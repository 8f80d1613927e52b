/*
 * Holds one string key with its string value; both are final and set only by the constructor.
 */
package com.lanlano.buffer;

public final class KeyValue {

    // Fields
    public final String key;
    public final String value;

    // Constructor
    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
