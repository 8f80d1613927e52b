// Host app stand-in: the host's QR image loader (com.glass.QrLoader): shows the QR image the host's
// server draws, the app info's qr_url with the MAC appended, in an ImageView (downloaded off the main
// thread) or a WebView.
package com.glass;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.fenvozo.livestore.models.AppInfoModel;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

public final class QrLoader {
    private QrLoader() {
    }

    public static void load(final View v, AppInfoModel sub, String mac) throws Exception {
        String base = sub == null ? null : sub.getQr_url();
        if (base == null || base.trim().isEmpty()) return;
        final String url = base.trim() + URLEncoder.encode(mac == null ? "" : mac, "UTF-8");
        if (v instanceof WebView) {
            ((WebView) v).loadUrl(url);
        } else if (v instanceof ImageView) {
            new Thread(() -> {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap b = BitmapFactory.decodeStream(in);
                    if (b != null) new Handler(Looper.getMainLooper()).post(() -> ((ImageView) v).setImageBitmap(b));
                } catch (Exception ignored) {
                }
            }).start();
        }
    }
}
