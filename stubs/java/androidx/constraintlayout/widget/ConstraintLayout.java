// Stands in for androidx.constraintlayout.widget.ConstraintLayout: only parent-relative
// start/end/top/bottom constraints and circular constraints, which is what the radial clock face uses.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ttvplus.tv.R;

import java.util.HashMap;
import java.util.Map;

public class ConstraintLayout extends ViewGroup {

    /**
     * Only this three-argument constructor exists here, while the library also has (Context) and
     * (Context, AttributeSet) constructors, the latter used when inflating from XML.
     */
    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes itself from the largest child plus margins, adding twice the radius for
        // circle-constrained children, instead of solving constraints as the library does.
        int w = 0;
        int h = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int extent = lp.circleConstraint != LayoutParams.UNSET ? 2 * lp.circleRadius : 0;
            w = Math.max(w, extent + child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            h = Math.max(h, extent + child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        w += getPaddingLeft() + getPaddingRight();
        h += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = r - l - getPaddingRight();
        int bottom = b - t - getPaddingBottom();
        // Centres of the views placed so far, by id, for the circular constraints that refer to them.
        Map<Integer, float[]> centres = new HashMap<>();
        int pending = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.circleConstraint != LayoutParams.UNSET) {
                pending++;
                continue;
            }
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();
            // Only constraints to the parent (id 0) count here; constraints to sibling views,
            // which the library supports, are ignored and the child sits at the start or top edge.
            int x = place(lp.startToStart == LayoutParams.PARENT_ID, lp.endToEnd == LayoutParams.PARENT_ID,
                    left + lp.leftMargin, right - lp.rightMargin, cw);
            int y = place(lp.topToTop == LayoutParams.PARENT_ID, lp.bottomToBottom == LayoutParams.PARENT_ID,
                    top + lp.topMargin, bottom - lp.bottomMargin, ch);
            child.layout(x, y, x + cw, y + ch);
            centres.put(child.getId(), new float[]{x + cw / 2f, y + ch / 2f});
        }
        // A circular constraint may refer to another circle-placed view, so passes repeat while
        // they place something.
        boolean progress = true;
        while (pending > 0 && progress) {
            progress = false;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                float[] centre = centres.get(lp.circleConstraint);
                if (lp.circleConstraint == LayoutParams.UNSET || centres.containsKey(child.getId()) || centre == null) {
                    continue;
                }
                // Angle 0 points up and angles grow clockwise.
                double radians = Math.toRadians(lp.circleAngle);
                float cx = centre[0] + (float) (lp.circleRadius * Math.sin(radians));
                float cy = centre[1] - (float) (lp.circleRadius * Math.cos(radians));
                int cw = child.getMeasuredWidth();
                int ch = child.getMeasuredHeight();
                int x = Math.round(cx - cw / 2f);
                int y = Math.round(cy - ch / 2f);
                child.layout(x, y, x + cw, y + ch);
                centres.put(child.getId(), new float[]{cx, cy});
                pending--;
                progress = true;
            }
        }
    }

    private static int place(boolean toStart, boolean toEnd, int start, int end, int size) {
        if (toStart && toEnd) return start + (end - start - size) / 2;
        if (toEnd) return end - size;
        return start;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public static final int PARENT_ID = 0;
        public static final int UNSET = -1;
        public int startToStart = UNSET;
        public int endToEnd = UNSET;
        public int topToTop = UNSET;
        public int bottomToBottom = UNSET;
        public int circleConstraint = UNSET;
        public int circleRadius;
        public float circleAngle;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) source;
                startToStart = lp.startToStart;
                endToEnd = lp.endToEnd;
                topToTop = lp.topToTop;
                bottomToBottom = lp.bottomToBottom;
                circleConstraint = lp.circleConstraint;
                circleRadius = lp.circleRadius;
                circleAngle = lp.circleAngle;
            }
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ConstraintLayout_Layout);
            // Circle constraint, radius and angle are not read from XML in this stub, unlike the
            // library; only code can set them.
            startToStart = a.getInt(R.styleable.ConstraintLayout_Layout_layout_constraintStart_toStartOf, UNSET);
            endToEnd = a.getInt(R.styleable.ConstraintLayout_Layout_layout_constraintEnd_toEndOf, UNSET);
            topToTop = a.getInt(R.styleable.ConstraintLayout_Layout_layout_constraintTop_toTopOf, UNSET);
            bottomToBottom = a.getInt(R.styleable.ConstraintLayout_Layout_layout_constraintBottom_toBottomOf, UNSET);
            a.recycle();
        }
    }
}
