package com.google.android.material.timepicker;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.ttvplus.tv.R;

/**
 * Accessibility delegate for the clock face's value views: each view is announced as one cell of a
 * single-row collection, and a click is replayed as a tap.
 */
public final class ClockFaceAccessibilityHelper extends View.AccessibilityDelegate {

    public final ClockFaceView clockFace;

    public ClockFaceAccessibilityHelper(ClockFaceView clockFace) {
        this.clockFace = clockFace;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo nodeInfo) {
        super.onInitializeAccessibilityNodeInfo(view, nodeInfo);
        // Every value view must carry an Integer under material_value_index; a missing tag fails
        // when it is unboxed here.
        int valueIndex = ((Integer) view.getTag(R.id.material_value_index)).intValue();
        if (valueIndex > 0) {
            // Index 0 has no predecessor, so screen readers traverse the values in valueViews
            // order.
            nodeInfo.setTraversalAfter(this.clockFace.valueViews.get(valueIndex - 1));
        }
        // One row; the column is the value's index.
        nodeInfo.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(0, 1, valueIndex, 1, false, view.isSelected()));
        nodeInfo.setClickable(true);
        nodeInfo.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
    }

    @Override
    public final boolean performAccessibilityAction(View view, int action, Bundle bundle) {
        // A click is simulated as a tap at the centre of the value view
        if (action != AccessibilityNodeInfo.ACTION_CLICK) {
            return super.performAccessibilityAction(view, action, bundle);
        }
        // Down and up use the same timestamp and the centre of the view's hit rect, so the face
        // sees an instant tap on that value.
        long uptimeMillis = SystemClock.uptimeMillis();
        view.getHitRect(this.clockFace.hitRect);
        float centerX = this.clockFace.hitRect.centerX();
        float centerY = this.clockFace.hitRect.centerY();
        this.clockFace.touchTarget.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_DOWN, centerX, centerY, 0));
        this.clockFace.touchTarget.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_UP, centerX, centerY, 0));
        return true;
    }
}
