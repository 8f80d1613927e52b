// Stands in for the codec list's entry: a codec name and the MIME types it takes.
package com.lanlano.buffer;

import java.util.Set;

public final class Candidate {
    public final String name;
    public final Set<String> mimeTypes;
    public final boolean hardware;

    public Candidate(String name, Set<String> mimeTypes, boolean hardware) {
        this.name = name;
        this.mimeTypes = mimeTypes;
        this.hardware = hardware;
    }

    /** Whether this codec takes the query's MIME type; with hardwareOnly, only a hardware codec does. */
    public boolean accepts(Query query, boolean hardwareOnly) {
        return mimeTypes.contains(query.mimeType) && (hardware || !hardwareOnly);
    }
}
