// Stand-in for the player engine's listener set: a adds, c queues an event, b flushes the queue (obfuscated `ui`); the engine is a renderer, see yc.
package com.lanlano.buffer;

import java.util.ArrayList;

public class ui {
    public final ArrayList<Ia> all = new ArrayList<>();
    final ArrayList<y4_2> queued = new ArrayList<>();

    public void a(Object listener) {
        all.add((Ia) listener);
    }

    public void c(int eventFlag, y4_2 event) {
        queued.add(event);
    }

    public void b() {
        for (y4_2 e : queued) for (Ia l : new ArrayList<>(all)) e.accept(l);
        queued.clear();
    }
}
