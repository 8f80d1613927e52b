/*
 * Declares a single refresh callback that takes no arguments and returns nothing.
 */
package com.lanlano.buffer;

public interface Refreshable {
    void refresh();
}
