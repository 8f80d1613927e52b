/*
 * Exercises the background playlist sync against a local panel server that each test starts on a
 * free port and logs into as the demo account. setUp clears BgSync's static flags and its weak
 * context reference, because static state lives on between tests in the same JVM. Each test steers
 * the server through its knobs map, for example the live channel count or an action made to fail.
 * The tests then check the stored live channels, the fingerprints and check times in the
 * "aio_panel" and "PREF" preferences, and the banner shown on the home screen.
 */
package com.lanlano.iboaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvozo.livestore.activities.HomeActivity;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.ResumeModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.List;

import favorites.FavoriteManager;
import io.realm.d0;
import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class BgSyncTest {
    PanelServer server;
    Context ctx;
    SharedPreferences pref, panel;

    @Before
    public void setUp() {
        // Port 0 lets the server choose any free port, so every login and sync below goes through
        // server.baseUrl() rather than a fixed address.
        server = PanelServer.start(0);
        ctx = RuntimeEnvironment.getApplication();
        LTVApp.login(ctx, server.baseUrl(), "demo", "demo");
        pref = ctx.getSharedPreferences("PREF", 0);
        panel = ctx.getSharedPreferences("aio_panel", 0);
        BgSync.homeRebuildPending = false;
        BgSync.syncing = false;
        // A reference to null makes contextRef.get() return null until an activity puts itself
        // there.
        BgSync.contextRef = new java.lang.ref.WeakReference(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the sync on its own thread while the main looper answers it. */
    void sync() throws Exception {
        // The sync runs on a worker thread so this thread can keep idling the paused main looper
        // that answers it; a direct call here would leave those posted tasks unrun.
        Thread t = new Thread(() -> {
            try {
                BgSync.syncPlaylist(ctx, LTVApp.config, server.baseUrl(), "demo", "demo");
            } catch (Exception e) {
                // The exception is wrapped as unchecked only so the lambda compiles; it ends the
                // worker thread and is not rethrown here, so a failure shows up through the
                // assertions that follow.
                throw new RuntimeException(e);
            }
        });
        t.start();
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs whatever the worker posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<EPGChannel> live() {
        return d0.G().S(EPGChannel.class).d();
    }

    /**
     * Depth-first search for a TextView whose text equals the given text exactly; a null view
     * gives false because instanceof fails on null.
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void homeRebuildsWithBannerForTwoNewChannelsThenNothingWhenUnchanged() throws Exception {
        // The login stores 118 channels, then the knob is removed so the server gives its default
        // list; the size check after the wait shows that is 120, so the home screen's sync finds
        // two new channels.
        server.knobs.put("live_count", "118");
        LTVApp.login(ctx, server.baseUrl(), "demo", "demo");
        assertEquals(118, live().size());
        server.knobs.remove("live_count");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Waits up to 20 seconds of real time, idling the main looper each round, for the activity
        // held in BgSync.contextRef to show the banner.
        long until = System.currentTimeMillis() + 20000;
        View content = null;
        while (System.currentTimeMillis() < until && (content == null || !shows(content, "Playlist updated"))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            content = ((Activity) BgSync.contextRef.get()).findViewById(android.R.id.content);
        }
        assertEquals(120, live().size());
        assertTrue(shows(content, "Playlist updated"));
        assertTrue(shows(content, "+2 channels"));
        assertTrue(pref.getLong("last_check_time", 0) > 0);
        // Advancing the looper clock by seven seconds lets the banner's scheduled removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertFalse(shows(content, "Playlist updated"));

        // Nothing changed: nothing is written and no rebuild is asked for.
        EPGChannel first = live().get(0);
        sync();
        assertSame(first, live().get(0));
        assertFalse(BgSync.homeRebuildPending);
    }

    @Test
    public void failedMovieListLeavesItsFingerprintAndNoCheckTime() throws Exception {
        // The first sync records fingerprints for every list; the second runs with the movie list
        // action failing and one more live channel (121).
        sync();
        String vodFp = panel.getString("bg_fp_vod", "");
        // The check time is removed first so the test can show that a sync with a failed list does
        // not set it again, while bg_check_at is still written.
        pref.edit().remove("last_check_time").commit();
        server.knobs.put("fail", "get_vod_streams");
        server.knobs.put("live_count", "121");
        sync();
        assertEquals(121, live().size());
        assertEquals("+1 channel", BgSync.lastMessage);
        assertEquals(vodFp, panel.getString("bg_fp_vod", ""));
        // The live fingerprint starts with the channel count and a colon, so 121 channels give a
        // value beginning "121:".
        assertTrue(panel.getString("bg_fp_live", "").startsWith("121:"));
        assertEquals(0, pref.getLong("last_check_time", 0));
        assertTrue(panel.getLong("bg_check_at", 0) > 0);
    }

    @Test
    public void forcedWriteKeepsFavouritesAndResumeEntries() throws Exception {
        sync();
        FavoriteManager.getInstance().setFavorite("BBC One", true, null);
        // One resume entry for stream 1001 at 60000 ms; after the forced rewrite, exactly one
        // ResumeModel with that position must remain.
        pref.edit().putString("resume_vod", "[{\"stream_id\":\"1001\",\"position\":60000}]").commit();
        // A file named aio_bg_test holding "force" in the app's external files directory makes the
        // next sync rewrite the store although the server's data is unchanged, which is why the
        // first channel object differs afterwards.
        try (FileWriter w = new FileWriter(new File(ctx.getExternalFilesDir(null), "aio_bg_test"))) {
            w.write("force");
        }
        EPGChannel before = live().get(0);
        sync();
        assertNotSame(before, live().get(0));
        assertTrue(FavoriteManager.getInstance().isFavorite("BBC One"));
        List<ResumeModel> resume = d0.G().S(ResumeModel.class).d();
        assertEquals(1, resume.size());
        assertEquals(60000, resume.get(0).getPosition());
        assertTrue(BgSync.lastMessage.contains("Series refreshed"));
    }
}
