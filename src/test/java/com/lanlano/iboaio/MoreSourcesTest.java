/*
 * Checks the More Sources button on the movie info page. With the "more_sources" flag in the
 * "aio_panel" preferences on, the button shows and can be reached and pressed with remote keys;
 * with it off, the button is gone and MoreSources ignores the keys. page() sets the flag before
 * the activity is built, then waits until the title is filled in. focus() and key() act like a
 * remote, and openedItem() waits for a DetailsActivity launch and returns the JSON item passed to
 * it.
 */
package com.lanlano.iboaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.PanelUrl;
import com.fenvozo.livestore.activities.MovieInfoActivity;
import com.fenvozo.livestore.apps.LTVApp;
import com.lanlano.discover.DetailsActivity;
import com.ttvplus.tv.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class MoreSourcesTest {
    PanelServer server;
    Context ctx;

    @Before
    public void setUp() {
        server = PanelServer.start(0);
        PanelUrl._panelUrl = server.baseUrl();
        ctx = RuntimeEnvironment.getApplication();
        LTVApp.login(ctx, server.baseUrl(), "demo", "demo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the page and waits until it shows its title. */
    <T extends Activity> T page(Class<T> c, boolean moreSources, String id) throws InterruptedException {
        // The flag is written before the activity is built, so it is already set when the page is
        // created.
        ctx.getSharedPreferences("aio_panel", 0).edit().putBoolean("more_sources", moreSources).commit();
        T a = Robolectric.buildActivity(c, new Intent(ctx, c).putExtra("id", id)).setup().get();
        TextView name = a.findViewById(R.id.txt_name);
        // Up to 500 rounds of 20 ms, about ten seconds, until txt_name has text; on timeout the
        // page is returned as it is.
        for (int i = 0; i < 500 && name.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    /** Focuses v, leaving touch mode as a remote's key does; Robolectric's activity reports it as focus. */
    static void focus(Activity a, View v) {
        v.requestFocusFromTouch();
        shadowOf(a).setCurrentFocus(v);
    }

    static void key(Activity a, int code) {
        // Down and up share one down time, with the up event 50 ms later, so the pair forms one
        // complete key press.
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0));
    }

    static JSONObject openedItem(Activity a) throws Exception {
        Intent next = null;
        // getNextStartedActivity removes the intent it returns, so it is polled once per round,
        // for about ten seconds, until one appears.
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(DetailsActivity.class.getName(), next.getComponent().getClassName());
        return new JSONObject(next.getStringExtra("item"));
    }

    @Test
    public void rightSkipsTheHiddenTrailerAndOkOpensTheTitlesSources() throws Exception {
        MovieInfoActivity a = page(MovieInfoActivity.class, true, "1002");   // Northern Lights has no trailer
        View more = a.findViewById(R.id.btn_more_sources);
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("More Sources", ((TextView) a.findViewById(R.id.txt_more_sources)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.btn_trailer).getVisibility());
        focus(a, a.findViewById(R.id.btn_play));
        // With the trailer button gone, a right press from Play must land on More Sources.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(more.isFocused());
        focus(a, more);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        JSONObject item = openedItem(a);
        assertEquals("movie", item.getString("type"));
        // The page title is the item's title followed by its year in brackets, so this ties the
        // opened item to the movie on screen.
        assertEquals(((TextView) a.findViewById(R.id.txt_name)).getText().toString(),
                item.getString("title") + " (" + item.getInt("year") + ")");
    }

    @Test
    public void thePanelSwitchHidesTheButtonAndLeavesTheKeysAlone() throws Exception {
        // No id is passed here; only the hidden button and the key handling are checked.
        MovieInfoActivity a = page(MovieInfoActivity.class, false, null);
        assertEquals(View.GONE, a.findViewById(R.id.btn_more_sources).getVisibility());
        focus(a, a.findViewById(R.id.btn_play));
        // onKey returning false leaves the right press to the activity's normal handling.
        assertFalse(MoreSources.onKey(a, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
    }

}
