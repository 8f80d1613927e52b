package com.lanlano.buffer;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

/** A focused control button turns its icon dark on the white focus circle and grows a little. */
public final class IconFocusListener implements View.OnFocusChangeListener {
    public final ImageView icon;

    public IconFocusListener(ImageView icon) {
        this.icon = icon;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        icon.setColorFilter(hasFocus ? Color.BLACK : Color.WHITE, PorterDuff.Mode.SRC_IN);
        v.animate().scaleX(hasFocus ? 1.12f : 1f).scaleY(hasFocus ? 1.12f : 1f).setDuration(120).start();
    }
}
