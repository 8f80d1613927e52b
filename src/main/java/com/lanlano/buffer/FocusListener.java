package com.lanlano.buffer;

import android.graphics.Rect;
import android.view.View;

/**
 * Focus on a card of a details or person row (kind 0 a poster, 1 a cast photo): the card's frame
 * grows a little and the whole section, title included, is brought on screen.
 */
public final class FocusListener implements View.OnFocusChangeListener {
    public final View frame;
    public final View section;
    public final int kind;

    public FocusListener(View frame, View section, int kind) {
        this.frame = frame;
        this.section = section;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        float scale = hasFocus ? (kind == 1 ? 1.06f : 1.08f) : 1f;
        frame.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
        if (hasFocus) section.requestRectangleOnScreen(new Rect(0, 0, section.getWidth(), section.getHeight()));
    }
}
