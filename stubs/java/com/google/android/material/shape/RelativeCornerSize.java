// Stands in for Material Components' RelativeCornerSize, which no reachable registry serves.
package com.google.android.material.shape;

import android.graphics.RectF;

/** A corner whose size is a fraction of the shorter side of the bounds: 0.5 makes a circle or pill. */
public final class RelativeCornerSize {
    public final float percent;

    public RelativeCornerSize(float percent) {
        this.percent = percent;
    }

    public float getCornerSize(RectF bounds) {
        return percent * Math.min(bounds.width(), bounds.height());
    }
}
