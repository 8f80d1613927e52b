// Stands in for AndroidX Core's AccessibilityNodeInfoCompat (androidx.core.view.accessibility).
package nodeinfo;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

public final class NodeInfo {
    public final AccessibilityNodeInfo info;

    public NodeInfo(AccessibilityNodeInfo info) {
        this.info = info;
    }

    public void setTraversalAfter(View view) {
        info.setTraversalAfter(view);
    }

    public void setCollectionItemInfo(CollectionItemInfo itemInfo) {
        info.setCollectionItemInfo(itemInfo == null ? null : itemInfo.info);
    }

    public void addAction(Action action) {
        info.addAction(action.action);
    }

    public static final class CollectionItemInfo {
        public final AccessibilityNodeInfo.CollectionItemInfo info;

        CollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo info) {
            this.info = info;
        }

        /** A cell at row and column with their spans; never a heading. */
        public static CollectionItemInfo obtain(int rowIndex, int rowSpan, int columnIndex, int columnSpan, boolean selected) {
            return new CollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(
                    rowIndex, rowSpan, columnIndex, columnSpan, false, selected));
        }
    }

    public static final class Action {
        public static final Action CLICK = new Action(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
        public final AccessibilityNodeInfo.AccessibilityAction action;

        public Action(AccessibilityNodeInfo.AccessibilityAction action) {
            this.action = action;
        }
    }
}
