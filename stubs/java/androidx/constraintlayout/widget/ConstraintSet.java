// Stands in for androidx.constraintlayout.widget.ConstraintSet under its shrunk member names:
// c = clone(layout), g = get(id), a = applyTo(layout).
package androidx.constraintlayout.widget;

import android.view.View;

import java.util.HashMap;

public class ConstraintSet {
    public final HashMap<Integer, Constraint> constraints = new HashMap<>();

    /** Copies the constraints of every child of the layout, by id. */
    public void c(ConstraintLayout layout) {
        constraints.clear();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getId() == View.NO_ID) {
                throw new RuntimeException("All children of ConstraintLayout must have ids to use ConstraintSet");
            }
            Constraint constraint = g(child.getId());
            constraint.layout.copyFrom((ConstraintLayout.LayoutParams) child.getLayoutParams());
        }
    }

    /** The constraint for a view id, made empty when missing. */
    public Constraint g(int id) {
        Constraint constraint = constraints.get(id);
        if (constraint == null) {
            constraint = new Constraint();
            constraints.put(id, constraint);
        }
        return constraint;
    }

    /** Puts the held constraints on the layout's children and asks for a new layout. */
    public void a(ConstraintLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            Constraint constraint = constraints.get(child.getId());
            if (constraint == null) continue;
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) child.getLayoutParams();
            constraint.layout.applyTo(lp);
            child.setLayoutParams(lp);
        }
        layout.requestLayout();
    }

    public static class Constraint {
        public final Layout layout = new Layout();
    }

    public static class Layout {
        public int startToStart = ConstraintLayout.LayoutParams.UNSET;
        public int endToEnd = ConstraintLayout.LayoutParams.UNSET;
        public int topToTop = ConstraintLayout.LayoutParams.UNSET;
        public int bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
        public int circleConstraint = ConstraintLayout.LayoutParams.UNSET;
        public int circleRadius;
        public float circleAngle;

        void copyFrom(ConstraintLayout.LayoutParams lp) {
            startToStart = lp.startToStart;
            endToEnd = lp.endToEnd;
            topToTop = lp.topToTop;
            bottomToBottom = lp.bottomToBottom;
            circleConstraint = lp.circleConstraint;
            circleRadius = lp.circleRadius;
            circleAngle = lp.circleAngle;
        }

        void applyTo(ConstraintLayout.LayoutParams lp) {
            lp.startToStart = startToStart;
            lp.endToEnd = endToEnd;
            lp.topToTop = topToTop;
            lp.bottomToBottom = bottomToBottom;
            lp.circleConstraint = circleConstraint;
            lp.circleRadius = circleRadius;
            lp.circleAngle = circleAngle;
        }
    }
}
