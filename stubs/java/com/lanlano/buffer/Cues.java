// Stands in for the media engine's cue group: cue text decoded from a chunk's UTF-8 payload, one cue per line.
package com.lanlano.buffer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Cues {
    public final List<String> lines;
    public final int flags;

    private Cues(List<String> lines, int flags) {
        this.lines = lines;
        this.flags = flags;
    }

    public static Cues create(byte[] payload, int flags) {
        List<String> lines = new ArrayList<>();
        for (String line : new String(payload, StandardCharsets.UTF_8).split("\r?\n")) {
            if (!line.trim().isEmpty()) lines.add(line);
        }
        return new Cues(Collections.unmodifiableList(lines), flags);
    }
}
