// Stands in for the media engine's ParserException: the media could not be parsed.
package com.lanlano.buffer;

import java.io.IOException;

public final class ParserException extends IOException {
    public final boolean contentIsMalformed;

    public ParserException(String message, Throwable cause, boolean contentIsMalformed) {
        super(message, cause);
        this.contentIsMalformed = contentIsMalformed;
    }

    /** The stream breaks its own format. */
    public static ParserException malformed(String message, Throwable cause) {
        return new ParserException(message, cause, true);
    }

    /** The stream is valid but uses something this reader does not handle. */
    public static ParserException unsupported(String message) {
        return new ParserException(message, null, false);
    }
}
