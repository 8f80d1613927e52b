/*
 * Tests the glass VPN pill and picker against a local PanelServer, using Robolectric. setUp builds
 * a home screen with a weather row and attaches the indicator, which adds the ly_vpn pill. The
 * tests click the pill, filter and pick a server, then act out the device's role with device().
 * After that they advance the main looper with settle() and check the pill text and
 * GlassVpn.status. Other tests cover leaving the screen while the server list loads, configs that
 * need a login, and the renew row.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ttvplus.tv.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class GlassVpnTest {
    PanelServer server;
    Activity home;
    TextView pill;

    @Before
    public void setUp() {
        server = PanelServer.start(0);
        // Points the app's panel calls at the local server, which is bound to a free port by
        // start(0).
        PanelUrl._panelUrl = server.baseUrl();
        home = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(home);
        TextView temp = new TextView(home);
        temp.setId(R.id.weather_temp);
        row.addView(temp);
        home.setContentView(row);
        // Run after setContentView, so the indicator can place its pill in the row that holds
        // weather_temp.
        GlassVpnIndicator.attach(home);
        pill = home.findViewById(R.id.ly_vpn);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper for ms, letting worker threads answer meanwhile. */
    void settle(long ms) throws Exception {
        // Each pass sleeps 20 ms of real time so worker threads can answer, then moves the looper
        // clock 50 ms. So settle(300) makes 6 passes, taking about 120 ms of real time for 300 ms
        // of looper time.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Does what the device does with the intents the app started: LaunchVPN, then OpenVPNService. */
    void device() throws Exception {
        // Robolectric only records started intents. This step builds the named activity with that
        // intent, then creates and starts each queued service, so the connection actually
        // proceeds.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (launch != null) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
        // Drains every queued service intent, including ones started while the earlier services
        // were handled.
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s)
                    .create().startCommand(0, 1);
    }

    View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Assumes each list child is a TextView holding one entry's label, and returns null
            // when no label matches.
            if (((TextView) v).getText().toString().equals(text)) return v;
        }
        return null;
    }

    @Test
    public void pickerSearchesConnectsAndDisconnects() throws Exception {
        // The pill must be the first child of its parent, ahead of the weather temperature.
        assertEquals(0, ((ViewGroup) pill.getParent()).indexOfChild(pill));
        pill.performClick();
        // Polls for up to 100 × 50 ms of looper time until the server list has loaded and the
        // picker dialog appears.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) settle(50);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = (ListView) find(d.getWindow().getDecorView(), ListView.class);
        assertEquals(5, list.getAdapter().getCount());
        ((EditText) find(d.getWindow().getDecorView(), EditText.class)).setText("LON");
        settle(300);
        // A ListView only creates child views once it is measured and laid out. Without this step,
        // row() would find no children.
        list.measure(0, 0);
        list.layout(0, 0, 600, 600);
        // After typing "LON" the list shrinks from 5 entries to 2, and the disconnect entry stays
        // first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Disconnect VPN", list.getAdapter().getItem(0));

        row(list, "United Kingdom - London").performClick();
        device();
        // About 2 s after the device steps, the pill shows the connecting state. About 3 s later
        // it shows the country part of the picked label.
        settle(2100);
        assertEquals("Connecting...", pill.getText().toString());
        settle(3000);
        assertEquals("United Kingdom", pill.getText().toString());

        GlassVpn.stopIfConnected(home);   // what the host does when the app is left
        device();
        // After stop, the pill returns to its plain "VPN" label and status drops to 0.
        settle(2000);
        assertEquals("VPN", pill.getText().toString());
        assertEquals(0, GlassVpn.status(home));
    }

    @Test
    public void pickerLeftWhileLoadingShowsNoDialog() throws Exception {
        // Delays the panel's answer by 300 ms, so the activity is finished before the server list
        // arrives.
        server.knobs.put("delay_ms", "300");
        pill.performClick();
        home.finish();
        settle(1500);
        // Exactly one vpns.php request was made, and once the late answer arrived no picker was
        // shown over the finished activity.
        assertEquals(1, server.requests().stream().filter(r -> r.contains("vpns.php")).count());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void loginOnlyConfigWithoutPasswordFailsAndStaysIdle() throws Exception {
        // The config asks for a user and password with auth-user-pass but holds none inline, and
        // the password passed in is empty.
        String ovpn = "client\nremote us.vpn.example 1194\nauth-user-pass\n<ca>\nX\n</ca>\n";
        GlassVpn.connect(home, "US", ovpn, "someone", "");
        assertEquals("VPN: Authentication failed", ShadowToast.getTextOfLatestToast());
        // The failed attempt starts no activity, so nothing is launched and the status stays 0.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(0, GlassVpn.status(home));
        // Credentials inline in the config need none from the panel.
        GlassVpn.connect(home, "DE", ovpn.replace("auth-user-pass\n", "<auth-user-pass>\nu\np\n</auth-user-pass>\n"), "", "");
        // With credentials inside the config, the launch goes ahead, and about 3 s later status
        // reads 2.
        device();
        settle(3100);
        assertEquals(2, GlassVpn.status(home));
    }

    @Test
    public void renewButtonOpensTheLinkThenClicksTheDate() {
        LinearLayout box = new LinearLayout(home);
        TextView date = new TextView(home);
        boolean[] clicked = {false};
        date.setOnClickListener(v -> clicked[0] = true);
        // With no expiry_url saved, renewRow puts the date view straight into the box.
        GlassVpn.renewRow(home, box, date, new LinearLayout.LayoutParams(-2, -2));
        assertEquals(date, box.getChildAt(0));
        box.removeView(date);
        // Once expiry_url is in the aio_panel preferences, renewRow wraps the date in a group
        // whose first child is the renew label.
        home.getSharedPreferences("aio_panel", 0).edit().putString("expiry_url", server.baseUrl() + "renew").commit();
        GlassVpn.renewRow(home, box, date, new LinearLayout.LayoutParams(-2, -2));
        TextView renew = (TextView) ((ViewGroup) box.getChildAt(0)).getChildAt(0);
        assertEquals("Click to renew", renew.getText().toString());
        renew.performClick();
        // The click opens the saved link as an activity's data URI and also fires the date's own
        // click listener.
        assertEquals(server.baseUrl() + "renew", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(clicked[0]);
    }

    /**
     * Searches the tree depth-first, checking a view before its children, and returns the first
     * view of the given type, or null.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), type);
            if (r != null) return r;
        }
        return null;
    }
}
