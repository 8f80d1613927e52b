package com.lanlano.buffer;

import java.util.Comparator;

/** Kind 10 orders programmes by start time, then by end time. */
public final class ListComparator implements Comparator<Object> {
    public final int kind;

    public ListComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 10: {
                Programme x = (Programme) a, y = (Programme) b;
                int c = Long.compare(x.start, y.start);
                return c != 0 ? c : Long.compare(x.end, y.end);
            }
            default:
                return 0;
        }
    }
}
