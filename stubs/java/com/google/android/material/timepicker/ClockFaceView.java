// Stands in for Material Components' ClockFaceView: the dial of value labels laid on the radial
// group, each announced through ClockFaceAccessibilityHelper; taps go to touchTarget (the clock hand).
package com.google.android.material.timepicker;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

public class ClockFaceView extends RadialViewGroup {
    public final SparseArray<TextView> valueViews = new SparseArray<>();
    public final Rect hitRect = new Rect();
    public final ClockFaceAccessibilityHelper valueAccessibilityDelegate = new ClockFaceAccessibilityHelper(this);
    /** Receives the taps made for accessibility clicks; the face itself until a hand is set. */
    public View touchTarget = this;

    public ClockFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
