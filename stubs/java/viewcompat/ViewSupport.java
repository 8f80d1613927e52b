// Stands in for AndroidX Core's ViewCompat (androidx.core.view): its animator table and the
// background and id helpers.
package viewcompat;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.WeakHashMap;

public final class ViewSupport {
    /** Animators handed out per view; weak keys so views are not kept alive. */
    public static final WeakHashMap<View, ViewAnimator> viewAnimators = new WeakHashMap<>();

    private ViewSupport() {
    }

    public static final class Backgrounds {
        private Backgrounds() {
        }

        public static void setBackground(View view, Drawable background) {
            view.setBackground(background);
        }
    }

    public static final class Ids {
        private Ids() {
        }

        public static int generateViewId() {
            return View.generateViewId();
        }
    }
}
