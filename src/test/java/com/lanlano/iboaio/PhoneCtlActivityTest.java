/*
 * Drives the phone control screen from end to end. The screen shows a QR code with a link to the
 * panel's phone page; the test decodes it with ZXing and posts a state for that link's token
 * straight to the local server. It then checks that opening the screen again applies the PIN, the
 * category order and the hidden list. A second test uses server knobs to switch the option off or
 * make the panel unreachable, and checks the messages, the "Try again" button and enabled(). setUp
 * logs in as demo and passes three categories, News, Sports and Kids, to p2.b's W.
 */
package com.lanlano.iboaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.PanelUrl;
import com.fenvozo.livestore.apps.LTVApp;
import com.fenvozo.livestore.models.CategoryModel;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import panel.PanelServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneCtlActivityTest {
    PanelServer server;
    /**
     * The provider's order is News, Sports, Kids, with ids 1 to 3.
     */
    final List<CategoryModel> cats = Arrays.asList(new CategoryModel("1", "News"), new CategoryModel("2", "Sports"), new CategoryModel("3", "Kids"));

    @Before
    public void setUp() {
        server = PanelServer.start(0);
        PanelUrl._panelUrl = server.baseUrl();
        LTVApp.login(RuntimeEnvironment.getApplication(), server.baseUrl(), "demo", "demo");
        new p2.b(RuntimeEnvironment.getApplication()).W(cats);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a new activity each call and polls up to 100 rounds, sleeping 25 ms and advancing the
     * looper 50 ms, until a TextView starts with the status text; it returns even if none appears.
     */
    Activity open(String status) throws Exception {
        Activity a = Robolectric.buildActivity(PhoneCtlActivity.class).setup().get();
        for (int i = 0; i < 100 && find(a.getWindow().getDecorView(), status) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return a;
    }

    /**
     * want is either a Class, matched by instance, or a String, matched as a TextView text prefix;
     * the search is depth-first, returns the first match in child order and gives null if there is
     * none.
     */
    static View find(View v, Object want) {
        if (want instanceof Class ? ((Class<?>) want).isInstance(v)
                : v instanceof TextView && ((TextView) v).getText().toString().startsWith((String) want)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), want);
            if (r != null) return r;
        }
        return null;
    }

    @Test
    public void phoneSaveIsApplied() throws Exception {
        Activity a = open("Waiting for your phone");
        // The first ImageView in the tree is read as the QR code, and its pixels are copied into
        // an int array for RGBLuminanceSource.
        Bitmap qr = ((BitmapDrawable) ((ImageView) find(a.getWindow().getDecorView(), ImageView.class)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        assertTrue(link, link.startsWith(server.baseUrl() + "phone.php?phone="));

        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "api/device/phone.php?act=save").openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            // The token is the text after "phone=", six characters past its start. The state
            // orders Kids, News, Sports, hides Sports twice and locks Kids, with a new PIN 4321.
            o.write(("{\"token\":\"" + link.substring(link.indexOf("phone=") + 6) + "\",\"pin\":\"4321\",\"state\":"
                    + "{\"order\":[\"Kids\",\"News\",\"Sports\"],\"hidden\":[\"Sports\",\"Sports\"],\"locked\":[\"Kids\"]}}").getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        // A new open picks up the saved state; the summary counts one hidden category though two
        // entries were sent, while the stored hidden list below keeps both entries as sent.
        open("✓");
        assertTrue(find(a.getWindow().getDecorView(), "✓ Saved from your phone: 3 in order, 1 hidden, 1 locked, new PIN.") != null);
        SharedPreferences p = a.getSharedPreferences("PREF", Activity.MODE_PRIVATE);
        assertEquals("4321", p.getString("parent_control", ""));
        List<String> names = new ArrayList<>();
        // cats is copied into a mutable list before apply, since Arrays.asList gives a fixed-size
        // list.
        for (Object o : CatOrder.apply(p, new ArrayList<>(cats))) names.add(((CategoryModel) o).getName());
        assertEquals(Arrays.asList("Kids", "News", "Sports"), names);
        assertEquals("[\"Sports\",\"Sports\"]", p.getString("invisible_live_categories" + "demo", ""));
    }

    @Test
    public void offAndDownAreTold() throws Exception {
        server.knobs.put("phone_off", "1");
        // With the option off, the message starts "This option" and "Try again" is gone; when the
        // panel cannot be reached, "Try again" shows.
        Activity a = open("This option");
        assertEquals(View.GONE, find(a.getWindow().getDecorView(), "Try again").getVisibility());
        server.knobs.put("panel_down", "1");
        a = open("Could not reach");
        assertEquals(View.VISIBLE, find(a.getWindow().getDecorView(), "Try again").getVisibility());
        // The host's app info switches the entry: only "0" turns it off.
        assertTrue(PhoneCtlActivity.enabled(a));
        server.knobs.remove("panel_down");
        server.knobs.put("app.phone_control", "0");
        // A fresh login fetches the changed app info before enabled() is checked again.
        LTVApp.login(a, server.baseUrl(), "demo", "demo");
        assertFalse(PhoneCtlActivity.enabled(a));
    }
}
