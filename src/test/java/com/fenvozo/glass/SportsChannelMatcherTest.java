/*
 * Tests SportsChannelMatcher: a tap on a sports event opens a picker of matching playlist
 * channels, and a tap on a channel opens LiveActivity. setUp logs in to a local PanelServer, fills
 * the channel store and syncs the external EPG. It also resets the matcher's static fields, since
 * these persist between tests. The helpers click an event, wait while matchPending or playPending
 * is set, and then read the latest dialog's buttons, which are the picker rows. The tests check
 * the row labels and search, the intent started, a locked category, name matching across
 * punctuation, and events with no channel.
 */
package com.fenvozo.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.PanelUrl;
import com.fenvozo.livestore.activities.LiveActivity;
import com.fenvozo.livestore.activities.SportsWebActivity;
import com.fenvozo.livestore.apps.LTVApp;
import com.lanlano.iboaio.guide.GuideActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class SportsChannelMatcherTest {
    PanelServer server;
    SportsWebActivity sports;

    @Before
    public void setUp() throws Exception {
        server = PanelServer.start(0);
        PanelUrl._panelUrl = server.baseUrl();
        Context ctx = RuntimeEnvironment.getApplication();
        // Marks the device as a TV through the leanback feature.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        LTVApp.login(ctx, server.baseUrl(), "demo", "demo");
        shared.LockedCategories.ids.clear();
        GuideActivityTest.fillStore(ctx, server.baseUrl());
        // The EPG sync must succeed, because the guide row labels and the stream-to-EPG map used
        // below come from it.
        assertTrue(ExternalEpgManager.sync(ctx));
        // These statics outlive each test. Clearing them means a snapshot or pending flag from an
        // earlier test can't change the next match.
        SportsChannelMatcher.channelSnapshot = null;
        SportsChannelMatcher.matchPending = false;
        SportsChannelMatcher.playPending = false;
        SportsChannelMatcher.lastPlayAt = 0;
        sports = Robolectric.buildActivity(SportsWebActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        shared.LockedCategories.ids.clear();
    }

    /** Clicks for the typed event and waits for the picker; gives its channel rows. */
    List<Button> pick(String event) throws InterruptedException {
        // The event is passed as plain text, without clicking a listed guide entry.
        SportsChannelMatcher.onSportsEventClicked(sports, event);
        return picked();
    }

    /** Clicks the sports guide's listed event (teams, kick-off, broadcasters) and waits for the picker. */
    List<Button> pickListed(String event) throws InterruptedException {
        Button hit = null;
        // Polls for up to 500 × 20 ms for a guide button whose exact text is the event. If none
        // appears, hit stays null and the click below throws.
        for (int i = 0; i < 500 && hit == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            List<Button> listed = new ArrayList<>();
            collect(sports.getWindow().getDecorView(), listed);
            for (Button b : listed) if (b.getText().toString().equals(event)) hit = b;
        }
        hit.performClick();
        return picked();
    }

    List<Button> picked() throws InterruptedException {
        // Waits while the matcher is still working, up to about 10 s, then reads whatever dialog
        // is showing.
        for (int i = 0; i < 500 && SportsChannelMatcher.matchPending; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return rows();
    }

    static List<Button> rows() {
        List<Button> out = new ArrayList<>();
        // Rows are taken from the most recent dialog, so this must run after the picker has
        // opened.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View v, List<Button> out) {
        // Skips the dialog's Cancel button, so that only channel rows are counted.
        if (v instanceof Button && !"Cancel".contentEquals(((Button) v).getText())) out.add((Button) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static Button row(List<Button> rows, String name) {
        // Each row's text is the channel name, a line break, then a reason line. Matching name +
        // "\n" stops one name from matching a longer one that starts the same way.
        for (Button b : rows) if (b.getText().toString().startsWith(name + "\n")) return b;
        return null;
    }

    /**
     * Returns the first view of type c in a depth-first search that checks a view before its
     * children, or null.
     */
    static View find(View v, Class<?> c) {
        if (c.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = find(((ViewGroup) v).getChildAt(i), c);
            if (hit != null) return hit;
        }
        return null;
    }

    @Test
    public void theEventListsItsChannelsAndATapOpensTheLiveScreen() throws Exception {
        List<Button> rows = pickListed("Arsenal vs Chelsea");
        // The channel named after the event and the guide channel showing the event are both
        // offered, each with its own reason line.
        Button named = row(rows, "UK: Arsenal vs Chelsea");
        Button guide = row(rows, "Sky Sports Premier League");
        assertNotNull(rows.toString(), named);
        assertNotNull(guide);
        assertTrue(named.getText().toString().contains("\nEvent channel"));
        assertTrue(guide.getText().toString().contains("\nLIVE on guide: Premier League: Arsenal vs Chelsea"));

        EditText search = (EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        // Setting the text runs the filter at once, so rows() read just after it already sees the
        // filtered list.
        search.setText("algemeen");   // a category's word finds that category's channels
        List<Button> found = rows();
        // 20 rows come back, and each one's reason line is the category "NL | Algemeen".
        assertEquals(20, found.size());
        for (Button b : found) assertTrue(b.getText().toString(), b.getText().toString().endsWith("\nNL | Algemeen"));
        // Clears the filter so the guide channel row is shown again for tap().
        search.setText("");

        Intent started = tap("Sky Sports Premier League");
        assertEquals(LiveActivity.class.getName(), started.getComponent().getClassName());
        String sid = started.getStringExtra("stream_id");
        // The stream_id passed to LiveActivity is the key that getStreamMap pairs with that
        // channel's EPG id.
        assertEquals(sid, ExternalEpgManager.getStreamMap(sports).entrySet().stream()
                .filter(e -> e.getValue().equals("skysportspremierleague.tv")).findFirst().get().getKey());
        assertEquals("Playing Sky Sports Premier League", ShadowToast.getTextOfLatestToast());
    }

    Intent tap(String name) throws InterruptedException {
        row(rows(), name).performClick();
        // Waits up to about 10 s while the play step is pending, then returns the next activity
        // the sports screen started, or null.
        for (int i = 0; i < 500 && SportsChannelMatcher.playPending; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(sports).getNextStartedActivity();
    }

    @Test
    public void aLaterEventWithNoChannelOfItsOwnFindsItsBroadcaster() throws Exception {
        List<Button> rows = pickListed("Liverpool vs Everton");
        // The only row is the event's broadcaster, shown with a "Broadcaster ·" reason.
        assertEquals(1, rows.size());
        assertEquals("Sky Sports Football\nBroadcaster \u00b7 Sky Sports Football", rows.get(0).getText().toString());
    }

    @Test
    public void aChannelOfALockedCategoryCannotBeOpened() throws Exception {
        // Marks category "3" as locked, which holds the event channel used below.
        shared.LockedCategories.ids.add("3");
        pick("Arsenal vs Chelsea");
        // No activity starts for a locked channel. A toast says why instead.
        assertEquals(null, tap("UK: Arsenal vs Chelsea"));
        assertEquals("UK: Arsenal vs Chelsea is hidden or locked in your playlist settings.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullNameKeysMatchAcrossPunctuationInTheChannelName() {
        SportsEvent e = new SportsEvent();
        e.strEvent = "Manchester United vs Manchester City";
        e.strHomeTeam = "Manchester United";
        e.strAwayTeam = "Manchester City";
        SportsChannelMatcher.ChannelInfo ci = new SportsChannelMatcher.ChannelInfo();
        // The hyphens and the short "v" differ from the event's text, yet the name must still
        // match once reduced by normalizeText and alnumOf.
        ci.name = "UK: Manchester-United v Manchester-City";
        ci.streamId = "900";
        // findMatches reads lower and alnum instead of computing them, so a hand-built ChannelInfo
        // must fill them the same way the snapshot does.
        ci.lower = ExternalEpgManager.normalizeText(ci.name);
        ci.alnum = SportsChannelMatcher.alnumOf(ci.lower);
        List<ChannelMatch> found = SportsChannelMatcher.findMatches(sports, e, List.of(ci));
        assertEquals(1, found.size());
        assertEquals("Event channel", found.get(0).reason);
    }

    @Test
    public void anEventWithNoChannelSaysSo() throws Exception {
        // An event that no channel or broadcaster matches still opens the picker. It shows a
        // notice and suggestions.
        List<Button> rows = pick("Wolves vs Burnley");
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        assertTrue(texts.toString(), texts.contains("No channel found for this event. Search any channel below."));
        // The suggestions are the playlist's sports channels.
        for (Button b : rows) assertTrue(b.getText().toString(), b.getText().toString().toLowerCase().contains("sport"));
    }

    /**
     * Collects every TextView's text, depth-first, buttons included, since Button is a TextView.
     */
    static void texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
