/*
 * Follows a movie from its details page through the player into the Continue Watching row of the
 * discover screen, and out of it again once its saved position is removed. The test runs in a
 * 960x540 landscape configuration. setUp points PanelUrl at a new local server, calls
 * DiscoverTests.tv() and logs in. The discover activity is stopped and brought back through its
 * controller so its rows are built again on return. The playback position is written straight into
 * the "discover_resume" preferences.
 */
package com.lanlano.iboaio;

import static com.lanlano.discover.DiscoverActivityTest.rowTitles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.PanelUrl;
import com.fenvozo.livestore.apps.LTVApp;
import com.lanlano.buffer.RowHolder;
import com.lanlano.discover.DetailsActivity;
import com.lanlano.discover.DiscoverActivity;
import com.lanlano.discover.PlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ContinueWatchTest {
    PanelServer server;

    @Before
    public void setUp() {
        server = PanelServer.start(0);
        PanelUrl._panelUrl = server.baseUrl();
        com.lanlano.discover.DiscoverTests.tv();
        LTVApp.login(RuntimeEnvironment.getApplication(), server.baseUrl(), "demo", "demo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 400 times, advancing the looper 20 ms and sleeping 20 ms of real time for
     * background work; on timeout it just returns and the caller's assertions report the failure.
     */
    static void await(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void aPlayedTitleJoinsContinueWatchingUntilFinished() throws Exception {
        ActivityController<DiscoverActivity> dc = Robolectric.buildActivity(DiscoverActivity.class).setup();
        DiscoverActivity a = dc.get();
        await(() -> !a.rowSections.isEmpty());
        dc.pause().stop();

        String item = new JSONObject().put("id", 504).put("type", "movie").put("title", "Paper Crowns").toString();
        DetailsActivity d = Robolectric.buildActivity(DetailsActivity.class,
                new Intent(a, DetailsActivity.class).putExtra("item", item)).setup().get();
        // Waits until the page has an id starting with "tt" and at least one action button; the
        // first button is then clicked as Play.
        await(() -> d.imdbId.startsWith("tt") && d.actionsLayout.getChildCount() > 0);
        // Another title's details open (a cast member's film) and are left before Play.
        Robolectric.buildActivity(DetailsActivity.class, new Intent(a, DetailsActivity.class)
                .putExtra("item", "{\"id\":508,\"type\":\"movie\",\"title\":\"Laugh Track\"}")).setup().pause().stop().destroy();
        d.actionsLayout.getChildAt(0).performClick();
        await(() -> shadowOf(d).peekNextStartedActivity() != null);
        // The player is built from the intent the details page started, then paused, stopped and
        // destroyed as when the viewer leaves it.
        ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class, shadowOf(d).getNextStartedActivity()).setup();
        pc.pause().stop().destroy();
        // What the player keeps when it is left at 12:34.
        d.getSharedPreferences("discover_resume", 0).edit().putLong("tt9000504", 754000L).commit();

        // Bringing the discover activity back to resumed is what rebuilds the rows with the new
        // entry first.
        dc.restart().start().resume();
        assertEquals("Continue Watching", rowTitles(a).get(0));
        RowHolder row = (RowHolder) a.rowSections.get(0);
        ViewGroup card = (ViewGroup) row.rowLayout.getChildAt(0);
        assertEquals(1, row.rowLayout.getChildCount());
        // The card's second child is its position label.
        assertEquals("\u25b6 12:34", ((TextView) card.getChildAt(1)).getText().toString());
        card.performClick();
        assertEquals("Paper Crowns", new JSONObject(shadowOf(a).getNextStartedActivity().getStringExtra("item")).getString("title"));

        // Finished: the player drops the position, and the row goes on the next return.
        d.getSharedPreferences("discover_resume", 0).edit().remove("tt9000504").commit();
        // A pause and resume is enough for the rows to be rebuilt without the finished title.
        dc.pause().resume();
        assertTrue(rowTitles(a).toString(), !rowTitles(a).contains("Continue Watching"));
    }
}
