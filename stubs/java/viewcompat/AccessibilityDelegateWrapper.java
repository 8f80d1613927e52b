// Stands in for AndroidX Core's AccessibilityDelegateCompat (androidx.core.view): a delegate whose
// calls reach the wrapped default delegate unless a subclass takes them.
package viewcompat;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import nodeinfo.NodeInfo;

public class AccessibilityDelegateWrapper extends View.AccessibilityDelegate {
    public final View.AccessibilityDelegate originalDelegate = new View.AccessibilityDelegate();

    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        onInitializeNodeInfo(host, new NodeInfo(info));
    }

    public void onInitializeNodeInfo(View host, NodeInfo info) {
        originalDelegate.onInitializeAccessibilityNodeInfo(host, info.info);
    }

    @Override
    public final boolean performAccessibilityAction(View host, int action, Bundle args) {
        return performAction(host, action, args);
    }

    public boolean performAction(View host, int action, Bundle args) {
        return originalDelegate.performAccessibilityAction(host, action, args);
    }
}
