// Stands in for Material Components' R.styleable arrays that the renamed widgets read.
package res;

import com.ttvplus.tv.R;

public final class Styleable {
    /** Index 0 is the circle radius (materialCircleRadius). */
    public static final int[] RADIAL_VIEW_GROUP = R.styleable.RadialViewGroup;

    private Styleable() {
    }
}
