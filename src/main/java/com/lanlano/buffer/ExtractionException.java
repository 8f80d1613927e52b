/*
 * Checked exception that carries only a message, with no cause.
 */
package com.lanlano.buffer;

public final class ExtractionException extends Exception {
    public ExtractionException(String message) {
        super(message);
    }
}
