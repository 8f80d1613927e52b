// Stands in for the media engine's MimeTypes helper.
package com.lanlano.buffer;

import java.util.Locale;

public final class MimeTypes {
    public static final String AUDIO_FLAC = "audio/flac";

    private MimeTypes() {
    }

    /** Lower-cases a MIME type and maps the known aliases to their standard names. */
    public static String normalize(String mimeType) {
        if (mimeType == null) return null;
        String type = mimeType.toLowerCase(Locale.ROOT);
        switch (type) {
            case "audio/x-flac":
                return AUDIO_FLAC;
            case "audio/mp3":
                return "audio/mpeg";
            case "audio/x-wav":
                return "audio/wav";
            default:
                return type;
        }
    }
}
