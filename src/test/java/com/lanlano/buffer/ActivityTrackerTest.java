/*
 * Tests ActivityTracker's heartbeats against a local PanelServer. Each beat reports the current
 * section ("what") and whether it is browsing, playing or off ("kind"). setUp logs in, clears the
 * tracker's static instance and sets BgSync.syncing so the playlist sync stays out of the way.
 * Tests then start activities and move the looper clock, while beat(n) waits for the server to log
 * the n-th beat. One test also checks that panel settings in a beat's reply are saved to the
 * aio_panel preferences, and that its message card is shown only once.
 */
package com.lanlano.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.PanelUrl;
import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.activities.LiveActivity;
import com.fenvozo.livestore.apps.LTVApp;
import com.lanlano.iboaio.BgSync;
import com.lanlano.iboaio.guide.GuideActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {
    PanelServer server;

    @Before
    public void setUp() {
        server = PanelServer.start(0);
        PanelUrl._panelUrl = server.baseUrl();
        LTVApp.login(RuntimeEnvironment.getApplication(), server.baseUrl(), "demo", "demo");
        // Dropping the static instance makes the first activity of each test set up a new tracker,
        // instead of reusing one from a previous test.
        ActivityTracker.instance = null;
        // The host's playlist sync (and the home rebuild after it) is left out.
        BgSync.syncing = true;
        GuideActivity.guideFullscreen = false;
    }

    @After
    public void tearDown() {
        server.stop();
        BgSync.syncing = false;
    }

    /** Waits for the n-th heartbeat the panel received and gives its "what" and "kind". */
    String beat(int n) throws InterruptedException {
        // Polls for up to 500 × 20 ms of real time, running the main looper each pass so the
        // tracker's posted work goes ahead.
        for (int i = 0; i < 500 && server.beats.size() < n; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("beat " + n + " of " + server.beats, server.beats.size() >= n);
        Map<String, String> b = server.beats.get(n - 1);
        // Every checked beat must carry a non-empty mac value.
        assertFalse(b.get("mac").isEmpty());
        return b.get("what") + "/" + b.get("kind");
    }

    @Test
    public void beatsNameTheSectionAndWhetherItPlays() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals("Home/browse", beat(1));
        assertEquals("2030-12-31", server.beats.get(0).get("expires"));   // from the app info the login kept
        // Moves the last beat time back, so the switch to the guide passes the tracker's 10 s gap
        // and sends a beat at once.
        ActivityTracker.instance.lastReportTime -= 10_000;   // a switch beats 10 s after the last beat
        home.pause();
        Robolectric.buildActivity(GuideActivity.class).setup();
        assertEquals("Live TV/browse", beat(2));
        // Full screen, the next periodic beat counts as playing.
        GuideActivity.guideFullscreen = true;
        // Moves the looper clock 60 s, far enough for the next periodic beat to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Live TV/play", beat(3));
    }

    @Test
    public void aPauseWithoutResumeReportsTheAppOff() throws Exception {
        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class).setup();
        // Installed by hand on LiveActivity, which is not set up the way HomeActivity and
        // GuideActivity are in the other test.
        ActivityTracker.install(live.get());
        assertEquals("Live TV/browse", beat(1));
        live.pause();
        // 1.9 s is just under the 2 s window, so the resume below comes in time to cancel the off
        // report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        live.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The resume within 2 s cancelled the idle report, and in the same section sends none.
        live.pause();
        // This time the screen stays paused past 2 s, so the second beat reports the app as off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Live TV/off", beat(2));
    }

    @Test
    public void theReplySetsPanelSettingsAndShowsItsMessageOnce() throws Exception {
        // These knobs make the server's reply carry settings and a message, which the tracker
        // saves and shows.
        server.knobs.put("hb.more_sources", "false");
        server.knobs.put("hb.discover_nav_title", "Explore");
        server.knobs.put("hb.message_title", "Subscription");
        server.knobs.put("hb.message", "Your plan ends in 3 days.");
        server.knobs.put("hb.expiry_url", "http://127.0.0.1/renew");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        beat(1);
        Dialog card = null;
        // Polls for up to about 10 s of real time for the message card to appear.
        for (int i = 0; i < 500 && card == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            card = ShadowDialog.getLatestDialog();
        }
        assertNotNull(card);
        List<String> texts = new ArrayList<>();
        texts(card.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.containsAll(List.of("Subscription", "Your plan ends in 3 days.", "Click to renew", "OK")));
        SharedPreferences sp = home.get().getSharedPreferences("aio_panel", 0);
        // The default passed here is true, so reading false proves the reply's value was saved.
        assertFalse(sp.getBoolean("more_sources", true));
        assertEquals("Explore", sp.getString("discover_nav_title", ""));
        // The same message is not shown again by the next beat.
        card.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        beat(2);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Still the same, dismissed card after the next beat, so no second dialog was shown for
        // the same message.
        assertTrue(ShadowDialog.getLatestDialog() == card && !card.isShowing());
    }

    static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
