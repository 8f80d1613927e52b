/*
 * Lays out child views on circles around a center view inside a constraint layout, drawn over a
 * fully rounded white background. Children that are not excluded are grouped by their level tag.
 * The children of each group are spread at equal angles around circle_center, at a radius taken
 * from the materialCircleRadius attribute. Adding or removing a child posts one shared runnable
 * that redoes the layout, and inflation runs it directly once the children are in place.
 */
package com.google.android.material.timepicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.ttvplus.tv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RelativeCornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;

public class RadialViewGroup extends ConstraintLayout {
    public MaterialShapeDrawable background;
    public final Runnable updateRunnable;
    /**
     * Circle radius in pixels, read from materialCircleRadius and 0 when the attribute is absent;
     * level 2 children use about two thirds of it.
     */
    public int radius;

    public RadialViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadialViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.material_radial_view_group, this);

        MaterialShapeDrawable shapeDrawable = new MaterialShapeDrawable();
        this.background = shapeDrawable;
        // A relative corner size of 0.5 on all four corners rounds each corner by half the size,
        // so a square view becomes a circle.
        RelativeCornerSize cornerSize = new RelativeCornerSize(0.5f);
        ShapeAppearanceModel.Builder shapeAppearanceModelBuilder = new ShapeAppearanceModel.Builder(shapeDrawable.drawableState.shapeAppearanceModel);
        shapeAppearanceModelBuilder.topLeftCornerSize = cornerSize;
        shapeAppearanceModelBuilder.topRightCornerSize = cornerSize;
        shapeAppearanceModelBuilder.bottomRightCornerSize = cornerSize;
        shapeAppearanceModelBuilder.bottomLeftCornerSize = cornerSize;
        shapeDrawable.setShapeAppearanceModel(new ShapeAppearanceModel(shapeAppearanceModelBuilder));
        // setBackgroundColor only changes this fill, so the rounded shape stays.
        this.background.setFillColor(ColorStateList.valueOf(Color.WHITE));
        setBackground(this.background);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RadialViewGroup, defStyleAttr, 0);
        this.radius = attributes.getDimensionPixelSize(R.styleable.RadialViewGroup_materialCircleRadius, 0);
        // A single runnable instance is kept so that a pending post can be removed by identity
        // before a new one is queued.
        this.updateRunnable = this::applyChildConstraints;
        attributes.recycle();
    }

    @Override
    public final void addView(View view, int index, ViewGroup.LayoutParams layoutParams) {
        super.addView(view, index, layoutParams);
        // Constraints are keyed by view id, so a child with no id gets a generated one before
        // the relayout.
        if (view.getId() == View.NO_ID) {
            view.setId(View.generateViewId());
        }
        // Removing and then posting merges a burst of adds into one relayout on the next handler
        // pass; with no handler the view is not attached, and nothing is queued.
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(this.updateRunnable);
            handler.post(this.updateRunnable);
        }
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // Children declared in XML are present by now, so they are placed at once without waiting
        // for a post.
        applyChildConstraints();
    }

    @Override
    public final void onViewRemoved(View view) {
        super.onViewRemoved(view);
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(this.updateRunnable);
            handler.post(this.updateRunnable);
        }
    }

    public void applyChildConstraints() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.c(this);
        HashMap<Integer, List<View>> groupIdToChildren = new HashMap<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The center view and any child tagged "skip" keep their own constraints and are left
            // out of every group.
            if (child.getId() != R.id.circle_center && !"skip".equals(child.getTag())) {
                Integer groupId = (Integer) child.getTag(R.id.material_clock_level);
                // Children without a level tag fall into level 1.
                if (groupId == null) {
                    groupId = 1;
                }
                if (!groupIdToChildren.containsKey(groupId)) {
                    groupIdToChildren.put(groupId, new ArrayList<>());
                }
                groupIdToChildren.get(groupId).add(child);
            }
        }

        // Place each level's children evenly around the circle_center view; level 2 uses a smaller radius
        for (Map.Entry<Integer, List<View>> entry : groupIdToChildren.entrySet()) {
            List<View> children = entry.getValue();
            int childRadius = this.radius;
            if (entry.getKey() == 2) {
                // For example, a radius of 120 gives Math.round(79.2) = 79 for level 2.
                childRadius = Math.round(this.radius * 0.66f);
            }

            float rotation = 0;
            for (View child : children) {
                ConstraintSet.Layout layoutParams = constraintSet.g(child.getId()).layout;
                layoutParams.circleConstraint = R.id.circle_center;
                layoutParams.circleRadius = childRadius;
                layoutParams.circleAngle = rotation;
                // Angles start at 0 and step by 360 divided by the group size, so four children
                // land at 0, 90, 180 and 270 degrees.
                rotation += 360f / children.size();
            }
        }

        constraintSet.a(this);
    }

    @Override
    public final void setBackgroundColor(int color) {
        this.background.setFillColor(ColorStateList.valueOf(color));
    }
}
