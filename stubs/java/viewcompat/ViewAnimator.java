// Stands in for AndroidX Core's ViewPropertyAnimatorCompat (androidx.core.view): the per-view
// animator kept in ViewSupport.viewAnimators.
package viewcompat;

import android.view.View;
import android.view.ViewPropertyAnimator;

public final class ViewAnimator {
    public final View view;

    public ViewAnimator(View view) {
        this.view = view;
    }

    public ViewPropertyAnimator animate() {
        return view.animate();
    }
}
