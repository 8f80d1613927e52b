/*
 * Turns a login link containing the device MAC into a QR image and shows it in an ImageView, or in
 * a WebView as an inline PNG page. load picks the base: a qr_login_url that matches an http(s)
 * pattern, otherwise the panel URL. link then builds the final address and prefers a MAC read by
 * MacProvider over the one passed in. When no link or QR can be made, the view type is
 * unsupported, or a step throws, control goes to loadServerQr, which hands the same arguments to
 * QrLoader.
 */
package com.lanlano.iboaio;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.PanelUrl;
import com.fenvozo.livestore.models.AppInfoModel;
import com.glass.QrLoader;

import device.MacProvider;

/**
 * Draws a login QR code that carries the device MAC.
 *
 * Entry point: load(view, sub, mac)
 * - If sub.qr_login_url looks like a URL → append mac to it
 * - Otherwise → panel URL's add.php with mac
 * - On any failure, or a view that is neither ImageView nor WebView → old server-image QR path via QrLoader
 */
public final class QrDraw {
    private QrDraw() {}

    public static void load(View v, AppInfoModel sub, String macUpper) {
        // A null view returns at once, with no fallback.
        if (v == null) return;

        try {
            String loginBase = null;
            // A throwing getter leaves the base null, which is handled the same as a missing one.
            try {
                loginBase = (sub == null) ? null : sub.getQr_login_url();
            } catch (Throwable ignored) {
            }

            boolean looksLikeUrl = loginBase != null
                    && loginBase.trim().matches("(?i)https?://\\S+");

            if (!looksLikeUrl) {
                String qrUrl;
                try {
                    qrUrl = (sub == null) ? null : sub.getQr_url();
                } catch (Throwable ignored) {
                    qrUrl = null;
                }
                if (qrUrl != null && qrUrl.trim().length() > 0 && !qrUrl.contains("")) {
                    loadServerQr(v, sub, macUpper);
                    return;
                }
            }

            // A null third argument makes link fall back to the panel URL with add.php.
            String url = link(v.getContext(), macUpper, looksLikeUrl ? loginBase.trim() : null);
            QrCode qr = (url != null) ? QrCode.of(url) : null;
            // A null link or QR result is handled as a failure and sends the view to the
            // server-image path.
            if (qr == null) {
                loadServerQr(v, sub, macUpper);
                return;
            }
            android.graphics.Bitmap bmp = qr.bitmap(8);
            if (v instanceof ImageView) {
                ((ImageView) v).setImageBitmap(bmp);
            } else if (v instanceof WebView) {
                // A WebView cannot take a bitmap, so the image is PNG-encoded at quality 100 and
                // Base64-encoded with NO_WRAP so the data URI has no line breaks.
                java.io.ByteArrayOutputStream bos =
                        new java.io.ByteArrayOutputStream();
                bmp.compress(
                        android.graphics.Bitmap.CompressFormat.PNG,
                        100,
                        bos
                );

                String b64 = android.util.Base64.encodeToString(
                        bos.toByteArray(),
                        android.util.Base64.NO_WRAP
                );

                // The page centres the image and scales it to fit the view, and pixelated
                // rendering keeps the module edges sharp when scaled.
                String html =
                        "<!DOCTYPE html><html><head>"
                        + "<meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                        + "<style>"
                        + "html,body{margin:0;padding:0;height:100%;width:100%;"
                        + "background:transparent;overflow:hidden;display:flex;"
                        + "align-items:center;justify-content:center}"
                        + "img{max-width:100%;max-height:100%;width:auto;height:auto;"
                        + "display:block;image-rendering:pixelated;object-fit:contain}"
                        + "</style></head><body>"
                        + "<img src=\"data:image/png;base64," + b64 + "\" alt=\"\">"
                        + "</body></html>";

                WebView webView = (WebView) v;

                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setVerticalScrollBarEnabled(false);
                webView.setHorizontalScrollBarEnabled(false);
                // No base URL is needed because the image is embedded in the page.
                webView.loadDataWithBaseURL(
                        null,
                        html,
                        "text/html",
                        "utf-8",
                        null
                );
            } else {
                loadServerQr(v, sub, macUpper);
                return;
            }
            // Reached only after one of the two view types has been given the generated image.
            Log.d("GLASS_QR_LOAD", "in app: " + url);
        } catch (Throwable t) {
            Log.e("GLASS_QR_ERR", String.valueOf(t));
            loadServerQr(v, sub, macUpper);
        }
    }

    /**
     * Swallows QrLoader errors, so load itself never throws.
     */
    private static void loadServerQr(View v, AppInfoModel sub, String mac) {
        try {
            QrLoader.load(v, sub, mac);
        } catch (Throwable ignored) {
        }
    }


    static String link(Context context, String mac, String loginBase) throws Exception {
        String base = null;
        if (loginBase == null) {
            String p = PanelUrl._panelUrl;
            if (p == null) return null;
            base = p.trim();
            if (!base.startsWith("http://") && !base.startsWith("https://")) return null;
            if (!base.endsWith("/")) base = base + "/";
        }
        // A non-blank MAC from MacProvider replaces the argument, and a failure there keeps the
        // argument.
        try {
            String remoteMac = new MacProvider(context).readMac();
            if (remoteMac != null && !remoteMac.trim().isEmpty()) {
                mac = remoteMac;
            }
        } catch (Throwable ignored) {
        }

        if (mac == null || mac.trim().isEmpty()) return null;
        String m = mac.trim();
        String enc = m.matches("") ? m : java.net.URLEncoder.encode(m, "UTF-8");

        if (loginBase != null) {
            // "?" starts a query when loginBase has none yet; a base that already contains "?x=1"
            // gets "&mac=..." instead.
            String sep = loginBase.indexOf('?') < 0 ? "?" : "&";
            return loginBase + sep + "mac=" + enc ;
        } else {
            return base + "add.php?mac=" + enc;
        }
    }
}
