/*
 * Exercises the Discover home screen under Robolectric against a local PanelServer: row loading
 * and the hero title, D-pad focus, search and back, the Movies tab's two behaviours, a category
 * screen that pages, and the My List row after returning from details. Tests read the activity's
 * fields directly (rowSections, currentRows, titleView, tabViews, selectedTab). Keys go through
 * DiscoverTests.key, which adds the focus moves a device would make. rowTitles reads headings from
 * the views, while shownTitles reads the loaded JSON, so the two helpers check different layers.
 */
package com.lanlano.discover;

import static com.lanlano.discover.DiscoverTests.await;
import static com.lanlano.discover.DiscoverTests.find;
import static com.lanlano.discover.DiscoverTests.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.PanelUrl;
import com.lanlano.buffer.RowHolder;
import com.lanlano.iboaio.CategoryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import panel.PanelServer;

/**
 * Uses the same TV-sized landscape configuration as the other screen tests, so focus search and
 * layout behave alike.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class DiscoverActivityTest {
    PanelServer server;

    @Before
    public void setUp() {
        server = PanelServer.start(0);
        PanelUrl._panelUrl = server.baseUrl();
        DiscoverTests.tv();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each row section's container holds its heading TextView as child 0. This collects those
     * headings in display order.
     */
    public static List<String> rowTitles(DiscoverActivity a) {
        List<String> out = new ArrayList<>();
        for (Object r : a.rowSections) out.add(((TextView) ((RowHolder) r).container.getChildAt(0)).getText().toString());
        return out;
    }

    /**
     * Flattens the titles of every row's items from currentRows, in row order and then item order.
     * It reads data rather than views, so it works for search results before any card is checked.
     */
    static List<String> shownTitles(DiscoverActivity a) {
        List<String> out = new ArrayList<>();
        for (int r = 0; r < a.currentRows.length(); r++) {
            JSONArray items = a.currentRows.optJSONObject(r).optJSONArray("items");
            for (int i = 0; i < items.length(); i++) out.add(items.optJSONObject(i).optString("title"));
        }
        return out;
    }

    @Test
    public void homeRowsHeroSearchBackAndMoviesTab() throws Exception {
        // Parks the request pool until setup has finished, so panel answers arrive after the
        // screen is shown. countDown releases the parked workers.
        java.util.concurrent.CountDownLatch gate = DiscoverTests.holdRequests();
        DiscoverActivity a = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        gate.countDown();
        await(() -> !a.rowSections.isEmpty());
        assertEquals(Arrays.asList("Trending Now", "Popular Movies", "Popular TV Shows"), rowTitles(a));
        JSONArray trending = a.currentRows.getJSONObject(0).getJSONArray("items");
        // The hero title follows the focused card. Loading focuses the first trending card, so the
        // hero shows that item.
        assertEquals(trending.getJSONObject(0).getString("title"), a.titleView.getText().toString());
        RowHolder first = (RowHolder) a.rowSections.get(0);
        // Each poster view carries its image URL as its tag, and the test matches that tag against
        // the item's poster field.
        assertEquals(trending.getJSONObject(0).getString("poster"), ((android.view.View) first.posterViews.get(0)).getTag());

        assertEquals(first.rowLayout.getChildAt(0), a.getWindow().getCurrentFocus());   // the load focuses the first card
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(trending.getJSONObject(1).getString("title"), a.titleView.getText().toString());
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        RowHolder second = (RowHolder) a.rowSections.get(1);
        // Down lands on whichever card in the second row focus search picks. The test reads that
        // index back rather than assuming 0.
        int at = second.rowLayout.indexOfChild(a.getCurrentFocus());
        JSONObject popular = a.currentRows.getJSONObject(1).getJSONArray("items").getJSONObject(at);
        assertEquals(popular.getString("title"), a.titleView.getText().toString());

        a.runSearch("harbor");
        await(() -> a.searchActive);
        assertEquals(Arrays.asList("The Silent Harbor", "Harbor Nights"), shownTitles(a));
        // A blank query leaves requestSeq unchanged, which shows that whitespace-only input starts
        // no search.
        int seq = a.requestSeq;
        a.runSearch("   ");
        assertEquals(seq, a.requestSeq);
        // Back leaves search mode and restores the three home rows.
        key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(Arrays.asList("Trending Now", "Popular Movies", "Popular TV Shows"), rowTitles(a));

        // Focusing the Movies tab and pressing Down selects it (selectedTab becomes 1) and reloads
        // the rows, starting with Popular Movies.
        a.tabViews[1].requestFocus();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        await(() -> !a.rowSections.isEmpty());
        assertEquals(1, a.selectedTab);
        assertEquals("Popular Movies", rowTitles(a).get(0));
    }

    @Test
    public void moviesLabelPicksACategoryWhoseScreenPagesOn() throws Exception {
        DiscoverActivity a = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        await(() -> !a.rowSections.isEmpty());
        // A click on the same tab opens a category dialog instead of switching rows. The dialog
        // lists All Movies first.
        a.tabViews[1].performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence s : shadowOf(d).getItems()) items.add(s.toString());
        assertEquals("All Movies", items.get(0));
        // The category is picked by its label rather than its position, so the test survives a
        // change in the dialog's order.
        shadowOf(d).clickOnItem(items.indexOf("Top Rated Movies"));
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(CategoryActivity.class.getName(), open.getComponent().getClassName());

        // CategoryActivity is built from the captured intent. The server log must contain a page-2
        // request for top_movie, which shows the grid fetched beyond its first page. The request
        // list is the failure message.
        CategoryActivity c = Robolectric.buildActivity(CategoryActivity.class, open).setup().get();
        await(() -> c.grid.getChildCount() == 10);
        assertEquals(10, c.grid.getChildCount());
        assertTrue(server.requests().toString(), server.requests().toString().contains("key=top_movie&page=2"));
        c.grid.getChildAt(0).performClick();
        JSONObject item = new JSONObject(shadowOf(c).getNextStartedActivity().getStringExtra("item"));
        // The clicked first cell must open the same item as the first entry of the row JSON passed
        // in the "row" extra.
        String firstTitle = new JSONObject(open.getStringExtra("row")).getJSONArray("items").getJSONObject(0).getString("title");
        assertEquals(firstTitle, item.getString("title"));
    }

    @Test
    public void titleAddedOnDetailsShowsInMyListOnReturn() throws Exception {
        // The controller is kept so the test can drive Discover's lifecycle around the visit to
        // details.
        ActivityController<DiscoverActivity> dc = Robolectric.buildActivity(DiscoverActivity.class).setup();
        DiscoverActivity a = dc.get();
        await(() -> !a.rowSections.isEmpty());
        ((RowHolder) a.rowSections.get(0)).rowLayout.getChildAt(0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        // Pause and stop stand for leaving Discover while details is on top.
        dc.pause().stop();

        DetailsActivity d = Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
        await(() -> find(d.actionsLayout, "\u2661  My List") != null);
        find(d.actionsLayout, "\u2661  My List").performClick();

        // Returning through restart, start and resume must rebuild the rows: My List now comes
        // first and the hero shows the title just added.
        dc.restart().start().resume();
        assertEquals("My List", rowTitles(a).get(0));
        assertEquals(d.item.getString("title"), a.titleView.getText().toString());
    }
}
