/*
 * Click listener that dismisses its dialog only when its kind is 1; any other kind makes the click
 * do nothing.
 */
package com.lanlano.buffer;

import android.app.Dialog;
import android.view.View;

/** Kind 1: a click dismisses the dialog. */
public final class DismissListener implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;

    public DismissListener(int kind, Dialog dialog) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override public void onClick(View v) {
        if (kind == 1) {
            // An error thrown by dismiss is swallowed so that a click cannot crash the screen.
            try { dialog.dismiss(); } catch (Throwable ignored) {}
        }
    }
}
