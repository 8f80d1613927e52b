package com.lanlano.discover;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waiting, keys and view texts for the Discover screen tests. */
public final class DiscoverTests {
    private DiscoverTests() {
    }

    /** A TV is not in touch mode: focus can land on cards. */
    public static void tv() {
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    }

    /**
     * Holds the screens' panel requests until the gate opens, so that (as on a device) answers
     * come once the screen shows.
     */
    public static java.util.concurrent.CountDownLatch holdRequests() {
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        for (int i = 0; i < 4; i++) {
            com.lanlano.buffer.UiHelper.POOL.execute(() -> {
                try {
                    gate.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        return gate;
    }

    /** Lets the main looper (and its clock) run until ok holds, for up to 8 s of real time. */
    public static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A key press as a device delivers it: the activity first, then, when nothing took an arrow
     * key, focus moves that way (ViewRootImpl's part, which Robolectric leaves out; it also keeps
     * getCurrentFocus in step).
     */
    static void key(android.app.Activity a, int code) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        shadowOf(a).setCurrentFocus(a.getWindow().getCurrentFocus());
        long t = SystemClock.uptimeMillis();
        boolean handled = a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        int dir = code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : 0;
        View focused = a.getWindow().getCurrentFocus();
        View next = handled || dir == 0 || focused == null ? null : focused.focusSearch(dir);
        if (next != null) next.requestFocus(dir);
        a.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).setCurrentFocus(a.getWindow().getCurrentFocus());
    }

    /** Texts of the TextViews directly inside group, in order. */
    static List<String> texts(ViewGroup group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    /** The first TextView under v showing text, or null. */
    static TextView find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
