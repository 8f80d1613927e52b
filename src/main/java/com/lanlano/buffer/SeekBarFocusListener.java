package com.lanlano.buffer;

import android.view.View;

/** Redraws the seek bar when it gains or loses focus (it shows its thumb only while focused). */
public final class SeekBarFocusListener implements View.OnFocusChangeListener {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        v.invalidate();
    }
}
