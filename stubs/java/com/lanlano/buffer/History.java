// Stands in for the media engine's per-position bookkeeping: the times a position was reported.
package com.lanlano.buffer;

import java.util.ArrayList;

public final class History {
    public final ArrayList<Long> reportedAtMs = new ArrayList<>();
}
