package com.lanlano.buffer;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

/** Back on the focused view closes the dialog; other keys go on as usual. */
public final class BackKeyListener implements View.OnKeyListener {
    public final Dialog dialog;

    public BackKeyListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            try { dialog.dismiss(); } catch (Throwable ignored) {}
        }
        return true;
    }
}
