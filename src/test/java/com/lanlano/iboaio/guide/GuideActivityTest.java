/*
 * Robolectric tests of GuideActivity against a local PanelServer on a 960x540 landscape screen.
 * Before each test, setUp starts the server on a free port, logs the host in and loads its live
 * categories and channels; tearDown stops the server. The helpers draw the guide so it asks for
 * schedules, send key presses that can be held, and find the programme airing at a given time. The
 * tests cover the group list and first channel, full-screen play with now and next info, drag
 * scrolling, changing group from the menu, and adding a favorite by holding OK.
 */
package com.lanlano.iboaio.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.PanelUrl;
import com.fenvozo.livestore.apps.LTVApp;
import com.lanlano.buffer.Channel;
import com.lanlano.buffer.GuideView;
import com.lanlano.buffer.KeyValue;
import com.lanlano.buffer.Programme;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class GuideActivityTest {
    PanelServer server;
    Context ctx;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, and baseUrl reports the one it chose.
        server = PanelServer.start(0);
        PanelUrl._panelUrl = server.baseUrl();
        ctx = RuntimeEnvironment.getApplication();
        LTVApp.login(ctx, server.baseUrl(), "demo", "demo");
        fillStore(ctx, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The host's playlist load: live categories to its preferences, live channels to its store. */
    public static void fillStore(Context ctx, String base) throws Exception {
        s2.a api = s2.d.a(base);
        new p2.b(ctx).W(api.c("demo", "demo").execute().body());
        io.realm.d0.G().M(new m2.m(api.j("demo", "demo").execute(), 1));
    }

    public static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes the scanner return the whole body as one token; an empty
            // body makes next() throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws the guide (which asks for the schedules of the rows drawn) until the channel has one. */
    static void awaitEpg(GuideActivity a, Channel c) throws Exception {
        // One draw on a 960x400 canvas is what makes the guide ask for the schedules of the rows
        // that fit in that area.
        a.guideView.draw(new Canvas(Bitmap.createBitmap(960, 400, Bitmap.Config.ARGB_8888)));
        // Polls at most 200 times at 50 ms, about ten seconds. If programmes stays null, the
        // caller's later assertions fail.
        for (int i = 0; i < 200 && c.programmes == null; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static void key(GuideActivity a, int code, long heldMs) {
        // Down, repeat and up share downTime t. A hold adds a repeat with count 1 at t+heldMs and
        // puts the up 50 ms later; for example, 700 gives a repeat at t+700 and an up at t+750.
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        if (heldMs > 0) a.dispatchKeyEvent(new KeyEvent(t, t + heldMs, KeyEvent.ACTION_DOWN, code, 1));
        a.dispatchKeyEvent(new KeyEvent(t, t + heldMs + 50, KeyEvent.ACTION_UP, code, 0));
        idle();
    }

    static Programme airing(Channel c, long now) {
        // Start is inclusive and end exclusive, so at a boundary the later programme wins; returns
        // null if no programme covers now.
        for (Programme p : c.programmes) if (p.start <= now && p.end > now) return p;
        return null;
    }

    @Test
    public void guideShowsGroupsChannelsAndTheProgrammeAiringNow() throws Exception {
        GuideActivity a = Robolectric.buildActivity(GuideActivity.class).setup().get();
        List<String> names = new ArrayList<>();
        for (Object o : a.groups) names.add(((KeyValue) o).value);
        // The first two groups are fixed; the provider's categories follow them.
        assertEquals("All channels", names.get(0));
        assertEquals("Favorites", names.get(1));
        assertTrue(names.contains("UK | News"));
        Channel c = a.guideView.getSelectedChannel();
        assertEquals("BBC One", c.name);
        awaitEpg(a, c);

        // The provider's own answer for the channel: its first short-EPG entry is airing now.
        JSONObject first = new JSONObject(get(c.apiUrl + "&action=get_short_epg&stream_id=1"))
                .getJSONArray("epg_listings").getJSONObject(0);
        // The short-EPG title arrives Base64-encoded and is decoded as UTF-8 before it is compared
        // with the guide's title.
        String title = new String(Base64.getDecoder().decode(first.getString("title")), StandardCharsets.UTF_8);
        Programme now = airing(c, GuideView.nowSeconds());
        assertEquals(title, now.title);
        assertEquals(first.getLong("start_timestamp"), now.start);
        assertEquals(first.getLong("stop_timestamp"), now.end);
        assertEquals(title, a.programTitle.getText().toString());
        assertEquals(View.VISIBLE, a.liveBadge.getVisibility());
    }

    @Test
    public void okWatchesFullScreenWithNowAndNextAndBackReturns() throws Exception {
        server.knobs.put("fail", "get_simple_data_table");   // the short EPG is the fallback
        GuideActivity a = Robolectric.buildActivity(GuideActivity.class).setup().get();
        Channel c = a.guideView.getSelectedChannel();
        awaitEpg(a, c);
        Programme now = airing(c, GuideView.nowSeconds());
        // Relies on the airing programme not being the last in the list, or get throws
        // IndexOutOfBoundsException.
        Programme next = c.programmes.get(c.programmes.indexOf(now) + 1);

        key(a, KeyEvent.KEYCODE_DPAD_CENTER, 0);
        assertTrue(a.fullscreen);
        String info = a.infoView.getText().toString();
        assertTrue(info, info.contains("BBC One") && info.contains("Now  ") && info.contains(now.title)
                && info.contains("Next  ") && info.contains(next.title));
        v2.s playing = (v2.s) a.player.exoPlayer;
        // The player must be set to play, with a stream URI ending in the live path for user demo
        // and stream 1.
        assertTrue(playing.playWhenReady && String.valueOf(playing.item.uri).endsWith("/live/demo/demo/1.ts"));

        key(a, KeyEvent.KEYCODE_BACK, 0);
        assertFalse(a.fullscreen);
        assertFalse(a.isFinishing());
        key(a, KeyEvent.KEYCODE_BACK, 0);          // a short Back in the guide leaves
        assertTrue(a.isFinishing());
    }

    @Test
    public void aSlowVerticalDragScrollsTheRows() {
        GuideActivity a = Robolectric.buildActivity(GuideActivity.class).setup().get();
        GuideView g = a.guideView;
        // The drag starts 40 units from the left and one unit above the bottom edge, so it begins
        // on a row.
        float u = g.unit(), x = u * 40f, y = g.getHeight() - u;
        long t = SystemClock.uptimeMillis();
        g.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up by a quarter unit a move, 50 units in all: ten whole rows of 4.75 units (row and gap).
        for (int i = 1; i <= 200; i++)
            g.onTouchEvent(MotionEvent.obtain(t, t + i * 8, MotionEvent.ACTION_MOVE, x, y - i * u / 4f, 0));
        // 200 moves of u/4 add up to 50u of travel; 50 / 4.75 is about 10.5, so the top row index
        // lands on 10.
        assertEquals(10, g.topIndex);
    }

    @Test
    public void menuThenRightLoadsAnotherGroup() {
        GuideActivity a = Robolectric.buildActivity(GuideActivity.class).setup().get();
        key(a, KeyEvent.KEYCODE_MENU, 0);
        assertTrue(a.guideOpen);
        a.groupList.setSelection(3);
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        assertFalse(a.guideOpen);
        // Pressing Right takes the list's selection as the selected group and closes the menu.
        assertEquals(3, a.selectedGroup);
        assertEquals("UK | News", a.guideView.groupName);
        assertEquals("BBC News", a.guideView.getSelectedChannel().name);
    }

    @Test
    public void holdingOkAddsTheChannelToFavorites() {
        GuideActivity a = Robolectric.buildActivity(GuideActivity.class).setup().get();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN, 0);                 // ITV 1
        // A 700 ms hold on OK opens the item dialog instead of going full screen.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER, 700);
        assertFalse(a.fullscreen);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add to Favorites", shadowOf(d).getItems()[0].toString());
        shadowOf(d).clickOnItem(0);
        idle();
        assertEquals("Added to Favorites", ShadowToast.getTextOfLatestToast());

        // Group 1 is Favorites, as the first test shows, and now holds only the channel added
        // here.
        a.loadGroup(1, 0);
        assertEquals(1, a.guideView.channels.size());
        assertEquals("ITV 1", a.guideView.getSelectedChannel().name);
    }
}
