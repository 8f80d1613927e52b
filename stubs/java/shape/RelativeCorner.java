// Stands in for Material Components' RelativeCornerSize (com.google.android.material.shape).
package shape;

import android.graphics.RectF;

/** A corner whose size is a fraction of the shorter side of the bounds: 0.5 makes a circle or pill. */
public final class RelativeCorner {
    public final float percent;

    public RelativeCorner(float percent) {
        this.percent = percent;
    }

    public float getCornerSize(RectF bounds) {
        return percent * Math.min(bounds.width(), bounds.height());
    }
}
