package com.lanlano.buffer;

import android.view.View;

/** Kind 6: gives the view focus once its window is shown. */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final View view;

    public DispatchRunnable(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    @Override public void run() {
        if (kind == 6) view.requestFocus();
    }
}
