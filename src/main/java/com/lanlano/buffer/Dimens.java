package com.lanlano.buffer;

import android.content.Context;
import android.util.TypedValue;

/**
 * Density-independent sizes for views the add-on builds in code (the same dp helper the other
 * screens reach as UiHelper.dpToPx).
 */
public final class Dimens {
    private Dimens() {
    }

    /** dp to pixels for the context's display, unrounded. */
    public static float dp(Context c, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics());
    }
}
