package com.google.android.material.timepicker;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ttvplus.tv.R;

import nodeinfo.NodeInfo;
import viewcompat.AccessibilityDelegateWrapper;

/**
 * Accessibility delegate for the clock face's value views: each view is announced as one cell of a
 * single-row collection, and a click is replayed as a tap.
 */
public final class ClockFaceAccessibilityHelper extends AccessibilityDelegateWrapper {

    public final ClockFaceView clockFace;

    public ClockFaceAccessibilityHelper(ClockFaceView clockFace) {
        this.clockFace = clockFace;
    }

    @Override
    public final void onInitializeNodeInfo(View view, NodeInfo nodeInfo) {
        originalDelegate.onInitializeAccessibilityNodeInfo(view, nodeInfo.info);
        // Every value view must carry an Integer under material_value_index; a missing tag fails
        // when it is unboxed here.
        int intValue = ((Integer) view.getTag(R.id.material_value_index)).intValue();
        if (intValue > 0) {
            // Index 0 has no predecessor, so screen readers traverse the values in valueViews
            // order.
            nodeInfo.setTraversalAfter(this.clockFace.valueViews.get(intValue - 1));
        }
        // One row; the column is the value's index.
        nodeInfo.setCollectionItemInfo(NodeInfo.CollectionItemInfo.obtain(0, 1, intValue, 1, view.isSelected()));
        nodeInfo.info.setClickable(true);
        nodeInfo.addAction(NodeInfo.Action.CLICK);
    }

    @Override
    public final boolean performAction(View view, int action, Bundle bundle) {
        // 16 is the click action: simulate a tap at the centre of the value view
        if (action != 16) {
            return super.performAction(view, action, bundle);
        }
        // Action 0 is down and 1 is up. Both use the same timestamp and the centre of the view's
        // hit rect, so the face sees an instant tap on that value.
        long uptimeMillis = SystemClock.uptimeMillis();
        view.getHitRect(this.clockFace.hitRect);
        float centerX = this.clockFace.hitRect.centerX();
        float centerY = this.clockFace.hitRect.centerY();
        this.clockFace.touchTarget.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, 0, centerX, centerY, 0));
        this.clockFace.touchTarget.onTouchEvent(MotionEvent.obtain(uptimeMillis, uptimeMillis, 1, centerX, centerY, 0));
        return true;
    }
}
