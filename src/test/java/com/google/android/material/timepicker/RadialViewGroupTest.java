/*
 * Tests how RadialViewGroup lays out children on a circle, and how ClockFaceView makes its value
 * views accessible. setUp builds the group with a 100 px circle radius. Each layout test adds
 * children, then relayout() runs pending posts and lays the group out at a fixed 400 × 400.
 * polar() turns each child's centre into a distance and angle from the circle_center view. The
 * last test checks a value view's collection position and that an accessibility click reaches
 * touchTarget as a touch.
 */
package com.google.android.material.timepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ttvplus.tv.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadialViewGroupTest {
    private Activity activity;
    private RadialViewGroup group;

    @Before public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        group = new RadialViewGroup(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialCircleRadius, "100px").build());
        activity.setContentView(group);
    }

    private View addChild(Integer level) {
        View child = new View(activity);
        // Leaving the tag unset puts the child on the default level. The level tag lets a test
        // place children on an inner circle.
        if (level != null) child.setTag(R.id.material_clock_level, level);
        group.addView(child, new ConstraintLayout.LayoutParams(10, 10));
        return child;
    }

    private void relayout() {
        // Runs the main looper first, so layout updates the group posted while children changed
        // are applied before measuring.
        shadowOf(Looper.getMainLooper()).idle();
        group.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        group.layout(0, 0, 400, 400);
    }

    /** Distance from the circle centre and clockwise angle from the top, in degrees (0..360). */
    private double[] polar(View child) {
        View centre = group.findViewById(R.id.circle_center);
        // Uses the midpoints of each view's bounds, so the child's 10 px size doesn't shift its
        // measured position.
        double dx = (child.getLeft() + child.getRight()) / 2.0 - (centre.getLeft() + centre.getRight()) / 2.0;
        double dy = (child.getTop() + child.getBottom()) / 2.0 - (centre.getTop() + centre.getBottom()) / 2.0;
        // atan2(dx, -dy) counts clockwise from the top, because screen y grows downward. A child
        // straight above gives 0°, and one to the right gives 90°. Adding 360 then taking % 360
        // turns -90 into 270.
        return new double[]{Math.hypot(dx, dy), (Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360};
    }

    private static void assertAngle(double expected, double actual) {
        // Compares angles on the circle. For example, 1 against 359 gives a diff of 358, and
        // min(358, 2) = 2, so values near 0° and 360° count as close.
        double diff = Math.abs(expected - actual) % 360;
        assertEquals(0, Math.min(diff, 360 - diff), 1.0);
    }

    @Test public void twelveChildrenSitThirtyDegreesApartOnTheRadius() {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < 12; i++) children.add(addChild(null));
        relayout();

        View centre = group.findViewById(R.id.circle_center);
        // The centre view sits at the middle of the 400 px square, at 200.
        assertEquals(200, (centre.getLeft() + centre.getRight()) / 2.0, 1.0);
        for (int i = 0; i < 12; i++) {
            double[] p = polar(children.get(i));
            assertEquals(100, p[0], 1.0);
            // Child i sits at 30·i degrees, so the first child is at the top and the others go
            // clockwise.
            assertAngle(30 * i, p[1]);
        }
    }

    @Test public void innerLevelSkippedChildAndRemovalsAreHonoured() {
        List<View> outer = new ArrayList<>();
        for (int i = 0; i < 4; i++) outer.add(addChild(1));
        View inner = addChild(2);
        View skipped = addChild(null);
        // A child tagged "skip" is left out of the circle, so it stays at left 0.
        skipped.setTag("skip");
        relayout();
        // The level-2 child sits on an inner circle, about 66 px from the centre, instead of at
        // the 100 px radius.
        assertEquals(66, polar(inner)[0], 1.0);
        assertEquals(0, skipped.getLeft());

        // Removes the fourth outer child. The other three must spread out again, 360 / 3 = 120°
        // apart.
        group.removeView(outer.remove(3));
        relayout();
        for (int i = 0; i < 3; i++) {
            assertEquals(100, polar(outer.get(i))[0], 1.0);
            assertAngle(120 * i, polar(outer.get(i))[1]);
        }
    }

    @Test public void clockFaceValueIsOneCellOfARowAndItsClickIsATap() {
        List<Integer> touches = new ArrayList<>();
        ClockFaceView face = new ClockFaceView(activity, null);
        // Replaces the target that clicks are forwarded to, so the test can record the motion
        // events it receives.
        face.touchTarget = new View(activity) {
            @Override public boolean onTouchEvent(MotionEvent event) {
                touches.add(event.getAction());
                return true;
            }
        };
        for (int i = 0; i < 4; i++) {
            TextView value = new TextView(activity);
            value.setTag(R.id.material_value_index, i);
            // The delegate fills in each value's accessibility info and handles its actions. Here
            // it is set by hand because the views are built outside the face's own setup.
            value.setAccessibilityDelegate(face.valueAccessibilityDelegate);
            face.valueViews.put(i, value);
        }
        View three = face.valueViews.get(3);

        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        three.onInitializeAccessibilityNodeInfo(info);
        // Value index 3 is reported at row 0, column 3.
        assertEquals(0, info.getCollectionItemInfo().getRowIndex());
        assertEquals(3, info.getCollectionItemInfo().getColumnIndex());
        assertTrue(info.isClickable());
        assertTrue(three.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));
        // An accessibility click is delivered to touchTarget as a down event followed by an up
        // event.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches);
    }
}
