/*
 * Checks the category rules, saved order, locking and hidden groups, first on plain lists and then
 * on the guide screen. The list cases work only on the "PREF" preferences and on CategoryModel
 * lists built from "id:name" strings. The guide cases start a local panel server, log in, fill the
 * channel store through GuideActivityTest.fillStore and answer the PIN dialog with pin(). Each
 * guide case stops its server in a finally block so a failed assertion still frees the port.
 */
package com.lanlano.iboaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.PanelUrl;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.google.gson.Gson;
import com.lanlano.buffer.Channel;
import com.lanlano.buffer.KeyValue;
import com.lanlano.iboaio.guide.GuideActivity;
import com.lanlano.iboaio.guide.GuideActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import panel.PanelServer;
import shared.LockedCategories;

@RunWith(RobolectricTestRunner.class)
public class CatRulesTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final SharedPreferences p = ctx.getSharedPreferences("PREF", Context.MODE_PRIVATE);

    /**
     * Each argument is split at its colon into id and name, so "fav_id:Favorites" gives id
     * "fav_id"; an argument with no colon throws ArrayIndexOutOfBoundsException.
     */
    static List<Object> cats(String... idName) {
        List<Object> l = new ArrayList<>();
        for (String s : idName) l.add(new CategoryModel(s.split(":")[0], s.split(":")[1]));
        return l;
    }

    /**
     * A comma follows every name, including the last, so expected strings end with ','.
     */
    static String names(List<?> cats) {
        StringBuilder b = new StringBuilder();
        for (Object o : cats) b.append(((CategoryModel) o).getName()).append(',');
        return b.toString();
    }

    @Test
    public void savedOrderMovesOnlyMovableCategoriesPerAccount() {
        // The saved order is tied to the user name and server URL, so changing user_name alone is
        // enough to make it not apply.
        p.edit().putString("user_name", "demo").putString("server_url", "http://a/").commit();
        List<Object> cats = cats("1:News", "fav_id:Favorites", "2:Sports", "3:Kids", "4:Movies");
        // " news " still matches "News" despite the spaces and case. The slots News (0) and Kids
        // (3) held are refilled in saved order, Kids then News, while Favorites, Sports and Movies
        // keep their places.
        CatOrder.saveNames(p, Arrays.asList("Kids", " news "));
        assertEquals("Kids,Favorites,Sports,News,Movies,", names(CatOrder.apply(p, cats)));
        // Another account on the same device keeps the provider's order.
        p.edit().putString("user_name", "other").commit();
        assertEquals("News,Favorites,Sports,Kids,Movies,", names(CatOrder.apply(p, cats)));
    }

    @Test
    public void lockedCategoryHidesItsChannelsWhileParentalControlIsOn() {
        Gson g = new Gson();
        EPGChannel kids = g.fromJson("{\"name\":\"Cartoons\",\"category_id\":\"6\"}", EPGChannel.class);
        EPGChannel news = g.fromJson("{\"name\":\"BBC News\",\"category_id\":\"2\"}", EPGChannel.class);
        // The lock is saved by name only; the assertion after apply shows that apply is where
        // "Kids" is matched to its id "6".
        CatLock.save(p, Arrays.asList("Kids"));
        CatOrder.apply(p, cats("2:UK | News", "6:Kids"));
        assertTrue(LockedCategories.ids.contains("6"));
        // keepCh gives null for a channel in a locked category and the same object for any other,
        // so it can serve as a filter step.
        assertNull(CatLock.keepCh(kids));
        assertSame(news, CatLock.keepCh(news));
        // "KIDS " matches with case and trailing space ignored; once is_allow_parent is false,
        // lockedName is false even for a locked name.
        assertTrue(CatLock.lockedName(ctx, "KIDS "));
        p.edit().putBoolean("is_allow_parent", false).commit();
        assertFalse(CatLock.lockedName(ctx, "Kids"));
    }

    /**
     * Expects the latest dialog's view to be an EditText; it types the PIN, presses the positive
     * button and idles so the dialog's result is handled before returning.
     */
    static void pin(String pin) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(pin);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The panel and provider stand-in, with the host logged in and its live channels stored. */
    PanelServer panel() throws Exception {
        PanelServer server = PanelServer.start(0);
        // Pointing PanelUrl at this server makes the app's panel calls reach it.
        PanelUrl._panelUrl = server.baseUrl();
        LTVApp.login(ctx, server.baseUrl(), "demo", "demo");
        GuideActivityTest.fillStore(ctx, server.baseUrl());
        return server;
    }

    @Test
    public void guideHidesInvisibleGroupsAndOpensLockedOnlyWithThePin() throws Exception {
        PanelServer server = panel();
        try {
            // The hidden list key is "invisible_live_categories" followed by the user name; id 3
            // is the group the next assertions show as "UK | Sports", and 4321 becomes the PIN.
            p.edit().putString("invisible_live_categories" + "demo", "[\"3\"]").putString("parent_control", "4321").commit();
            CatLock.save(p, Arrays.asList("UK | News"));
            GuideActivity a = Robolectric.buildActivity(GuideActivity.class).setup().get();

            List<String> groups = new ArrayList<>();
            for (Object o : a.groups) groups.add(((KeyValue) o).value);
            assertFalse(groups.contains("UK | Sports"));
            for (Object o : a.guideView.channels) assertFalse(((Channel) o).name.equals("BBC News"));

            int news = groups.indexOf("UK | News");
            // A wrong PIN for the locked group shows a toast and leaves the first group selected.
            a.loadGroup(news, 0);
            pin("0000");
            assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
            assertEquals(0, a.selectedGroup);
            // A click on the group while the panel is open asks once the panel has closed.
            a.openGuide();
            // The click comes while the guide panel is open; the panel is closed at once, and the
            // PIN dialog appears only after 300 ms of looper time.
            a.groupList.performItemClick(null, news, news);
            assertFalse(a.guideOpen);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            pin("4321");
            assertEquals(news, a.selectedGroup);
            assertEquals("BBC News", a.guideView.getSelectedChannel().name);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRefusedGroupFallsBackOnlyToAnUnlockedFirstGroup() throws Exception {
        PanelServer server = panel();
        try {
            // Locking "All channels" as well makes the first group locked too; refusing its PIN at
            // start-up leaves no channel selected.
            CatLock.save(p, Arrays.asList("All channels", "Kids"));
            GuideActivity a = Robolectric.buildActivity(GuideActivity.class).setup().get();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            assertNull(a.guideView.getSelectedChannel());

            List<String> groups = new ArrayList<>();
            for (Object o : a.groups) groups.add(((KeyValue) o).value);
            // A wrong PIN for Kids must not fall back to the first group, because that group is
            // locked as well, so still no channel is selected.
            a.loadGroup(groups.indexOf("Kids"), 0);
            pin("1111");
            assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
            assertNull(a.guideView.getSelectedChannel());
        } finally {
            server.stop();
        }
    }
}
