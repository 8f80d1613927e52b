/*
 * Checks that a live TV style picked by the user in LiveStyle's dialog overrides the panel default
 * stored under "aio_panel". choose shows the dialog, clicks an item by index and then drains the
 * main looper, so the choice is saved before isGuideStyle is called again. Item 0 selects the
 * guide style and item 1 the other style, which also shows a toast.
 */
package com.lanlano.iboaio.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveStyleTest {
    static void choose(Activity host, int item) {
        LiveStyle.show(host);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theUsersChoiceDecidesOverThePanelDefault() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.getSharedPreferences("aio_panel", 0).edit().putString("live_style_panel", "classic").commit();
        // With the panel default set to "classic" and no choice made by the user, the guide style
        // is off.
        assertFalse(LiveStyle.isGuideStyle(host));
        choose(host, 0);
        assertTrue(LiveStyle.isGuideStyle(host));
        choose(host, 1);
        assertEquals("Live TV: IBO Glass original", ShadowToast.getTextOfLatestToast());
        assertFalse(LiveStyle.isGuideStyle(host));
    }
}
