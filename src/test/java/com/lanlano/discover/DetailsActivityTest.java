/*
 * Drives DetailsActivity under Robolectric against a local PanelServer, with one test per
 * behaviour: a movie's metadata, play and resume buttons and cast link; the capped My List toggle;
 * a show's season picker; and the error text and runtime formatting when details are refused.
 * setUp starts a fresh server, points PanelUrl at it and logs in with the demo account before any
 * activity exists. Every test then builds the activity through open, which waits for the status
 * view to leave its loading text. The server is stopped after each test.
 */
package com.lanlano.discover;

import static com.lanlano.discover.DiscoverTests.await;
import static com.lanlano.discover.DiscoverTests.find;
import static com.lanlano.discover.DiscoverTests.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.PanelUrl;
import com.fenvozo.livestore.apps.LTVApp;
import com.lanlano.buffer.Initializer;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import panel.PanelServer;

/**
 * Each test runs on a 960x540 dp landscape mdpi configuration, so layouts resolve as on a TV-sized
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class DetailsActivityTest {
    PanelServer server;

    @Before
    public void setUp() {
        server = PanelServer.start(0);
        // PanelUrl has to point at this server before login and before the activity is built,
        // because the play URL asserted below must start with server.baseUrl().
        PanelUrl._panelUrl = server.baseUrl();
        DiscoverTests.tv();
        // The demo credentials logged in here reappear inside the expected stream URL as
        // movie/demo/demo/.
        LTVApp.login(RuntimeEnvironment.getApplication(), server.baseUrl(), "demo", "demo");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Passes the item the way the activity reads it: a JSON string with id, type and title under
     * the "item" extra. setup then runs the activity through create, start and resume.
     */
    static ActivityController<DetailsActivity> open(String type, int id, String title) throws Exception {
        String item = new JSONObject().put("id", id).put("type", type).put("title", title).toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("item", item);
        ActivityController<DetailsActivity> c = Robolectric.buildActivity(DetailsActivity.class, intent).setup();
        // Returns once the status text is no longer "Loading…". That covers both a loaded screen
        // and the refused-details error text. If the text never changes, await stops after its
        // tries without failing, and the assertions that follow report the problem.
        await(() -> !"Loading…".contentEquals(c.get().statusView.getText()));
        return c;
    }

    @Test
    public void movieShowsItsFieldsPlaysResumesAndOpensCast() throws Exception {
        ActivityController<DetailsActivity> c = open("movie", 501, "The Silent Harbor");
        DetailsActivity d = c.get();
        // The meta line joins year, star rating, runtime and genres with three spaces between
        // them.
        assertEquals("2021   \u2605 7.8   1h 58m   Drama, Thriller", d.metaView.getText().toString());
        assertEquals("Some secrets never leave port.", d.taglineView.getText().toString());
        // With no saved position there are three buttons: Play, Trailer and My List with an empty
        // heart.
        assertEquals(Arrays.asList("\u25b6  Play", "\u25b6  Trailer", "\u2661  My List"), texts(d.actionsLayout));

        d.actionsLayout.getChildAt(0).performClick();
        // PlayerActivity is not started synchronously by the click, so the test waits for a
        // started intent before reading it.
        await(() -> shadowOf(d).peekNextStartedActivity() != null);
        Intent play = shadowOf(d).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The stream id 1001 in the URL differs from the item id 501. The resume key is the
        // tt-prefixed id, not the item id.
        assertEquals(server.baseUrl() + "movie/demo/demo/1001.mp4", play.getStringExtra("url"));
        assertEquals("tt9000501", play.getStringExtra("key"));
        assertEquals("movie", play.getStringExtra("type"));

        // Writes a saved position under that key in the discover_resume file that PlayerActivity
        // also uses. commit makes the write synchronous, so it is in place before pause and resume
        // make the activity rebuild its buttons. 754000 ms is 754 s, which is 12 min 34 s, hence
        // "Resume 12:34"; a "Play from start" button is added after it.
        d.getSharedPreferences("discover_resume", 0).edit().putLong("tt9000501", 754000L).commit();
        c.pause().resume();
        assertEquals(Arrays.asList("\u25b6  Resume 12:34", "\u21ba  Play from start", "\u25b6  Trailer", "\u2661  My List"),
                texts(d.actionsLayout));

        // Reaches the person cards by position: child 0 of similarLayout, then its child 1, then
        // that view's child 0. Any change to the nesting of the details layout breaks this path.
        ViewGroup cast = (ViewGroup) ((ViewGroup) ((ViewGroup) d.similarLayout.getChildAt(0)).getChildAt(1)).getChildAt(0);
        cast.getChildAt(0).performClick();
        // Unlike Play, the cast click starts PersonActivity at once, so no wait is needed. The
        // person's id and name travel as extras.
        Intent person = shadowOf(d).getNextStartedActivity();
        assertEquals(901, person.getIntExtra("id", 0));
        assertEquals("Mara Ellison", person.getStringExtra("name"));
    }

    @Test
    public void myListTogglesAndKeepsTheNewestTwoHundred() throws Exception {
        JSONArray full = new JSONArray();
        // Fills My List with exactly 200 movies, ids 0 to 199, before the activity opens, so the
        // add below hits the cap.
        for (int i = 0; i < 200; i++) full.put(new JSONObject().put("id", i).put("type", "movie"));
        RuntimeEnvironment.getApplication().getSharedPreferences("discover_favs", 0).edit().putString("list", full.toString()).commit();
        DetailsActivity d = open("movie", 502, "Northern Lights").get();
        // Snapshot of the static counter, so the test can check that exactly one bump happens.
        int version = Initializer.syncVersion;

        find(d.actionsLayout, "\u2661  My List").performClick();
        assertEquals("Added to My List", ShadowToast.getTextOfLatestToast());
        JSONArray list = Initializer.getMyList(d);
        assertEquals(200, list.length());
        // The new entry goes to index 0 and the list stays at 200 by dropping its tail. The old
        // entries shift down one, so index 199 now holds id 198 and id 199 is gone.
        assertEquals("movie:502", Initializer.keyOf(list.getJSONObject(0)));
        assertEquals(198, list.getJSONObject(199).getInt("id"));
        assertEquals(version + 1, Initializer.syncVersion);

        // After the add, the button reads "In My List" with a filled heart. Clicking it removes
        // the entry, leaving 199, and the button goes back to the empty heart.
        find(d.actionsLayout, "\u2665  In My List").performClick();
        assertEquals("Removed from My List", ShadowToast.getTextOfLatestToast());
        assertEquals(199, Initializer.getMyList(d).length());
        assertTrue(find(d.actionsLayout, "\u2661  My List") != null);
    }

    @Test
    public void showListsSeasonsAndLoadsAnotherSeason() throws Exception {
        DetailsActivity d = open("tv", 702, "The Kitchen Line").get();
        assertEquals(Arrays.asList("Season 1", "Season 2", "Season 3"), texts(d.seasonsLayout));
        // Episodes arrive after the season buttons. In the fixture, season 1 has 10 episodes and
        // season 3 has 8, so the child count tells which season loaded.
        await(() -> d.episodesLayout.getChildCount() == 10);
        assertEquals("Season 1", d.seasonTitleView.getText().toString());

        // Child index 2 is the third button. selectedSeason then holds the season number 3, not
        // the index 2.
        d.seasonsLayout.getChildAt(2).performClick();
        await(() -> d.episodesLayout.getChildCount() == 8);
        assertEquals("Season 3", d.seasonTitleView.getText().toString());
        assertEquals(3, d.selectedSeason);
    }

    @Test
    public void refusedDetailsShowTheErrorAndRuntimeRules() throws Exception {
        // This knob makes the server refuse the details request, so the status view shows the
        // error text.
        server.knobs.put("fail", "details");
        DetailsActivity d = open("movie", 503, "Iron Circuit").get();
        assertEquals("Could not load details", d.statusView.getText().toString());

        // populateDetails can be called directly with partial JSON, and fields that are absent are
        // left out of the line. 135 minutes becomes 2h 15m. The text is trimmed so that padding
        // around the missing fields does not matter.
        d.populateDetails(new JSONObject().put("runtime", 135));
        assertEquals("2h 15m", d.metaView.getText().toString().trim());
        // Under an hour only minutes show (45m). The year comes first, with the same three-space
        // separator.
        d.populateDetails(new JSONObject().put("runtime", 45).put("year", 2020));
        assertEquals("2020   45m", d.metaView.getText().toString());
    }
}
