/*
 * Checks that the QR code drawn by LoginActivity decodes to a login URL with the device MAC added
 * as a URL-encoded mac parameter. Before each test, setUp points the panel base URL at a local
 * address and resets the "PREF" preferences to hold only a known MAC. loginCode builds the
 * activity, reads the bitmap from the iv_qr ImageView and decodes it with ZXing. The two tests
 * differ only in the preferences written before loginCode runs.
 */
package com.lanlano.iboaio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.PanelUrl;
import com.fenvozo.livestore.activities.LoginActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ttvplus.tv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrDrawTest {
    Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        PanelUrl._panelUrl = "http://127.0.0.1:8080/panel/";
        // Clearing first keeps values from an earlier test out. The MAC is stored in lowercase,
        // yet the first test expects it in uppercase inside the code.
        ctx.getSharedPreferences("PREF", 0).edit().clear().putString("mac_address", "00:1a:79:aa:bb:cc").commit();
    }

    static String loginCode() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Assumes the image view holds a BitmapDrawable; any other drawable makes this cast throw.
        Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // ZXing throws if it finds no QR code, so a missing or unreadable code fails the test with
        // an exception rather than an assertion.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    @Test
    public void theCodeCarriesTheDeviceMacToThePanelsAddPage() throws Exception {
        assertEquals("http://127.0.0.1:8080/panel/add.php?mac=00%3A1A%3A79%3AAA%3ABB%3ACC", loginCode());
    }

    @Test
    public void theAppsLoginUrlAndTheHostsReportedMacComeFirst() throws Exception {
        ctx.getSharedPreferences("PREF", 0).edit()
                .putString("app_info", "{\"qr_login_url\":\"https://login.example/tv?src=app\"}")
                .putString("remote_mac", "00:1A:79:12:34:56").commit();
        // The app's login URL already has a query, so mac is joined with "&" rather than "?", and
        // remote_mac is used over the stored mac_address.
        assertEquals("https://login.example/tv?src=app&mac=00%3A1A%3A79%3A12%3A34%3A56", loginCode());
    }
}
