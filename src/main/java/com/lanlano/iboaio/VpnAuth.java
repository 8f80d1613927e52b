/*
 * Appends the device MAC, the current Unix time in seconds and an HMAC-SHA256 signature over
 * "mac|timestamp" to a base URL. The 48-byte key is built by XORing keyPartA and keyPartB element
 * by element. If any step throws, baseUrl is returned unchanged.
 */
package com.lanlano.iboaio;

import android.content.Context;

import java.net.URLEncoder;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class VpnAuth {
    public static final int[] keyPartA = {};
    public static final int[] keyPartB = {};

    private VpnAuth() {
    }

    public static String url(Context context, String baseUrl) {
        try {
            String mac = Aio.macAddress(context);
            // Whole seconds; for example, 1700000000123 ms becomes 1700000000.
            long timestamp = System.currentTimeMillis() / 1000L;
            byte[] key = new byte[48];
            for (int index = 0; index < 48; index++) {
                key[index] = (byte) (keyPartA[index] ^ keyPartB[index]);
            }
            // The signed text must match the mac and timestamp values that are placed in the URL.
            String data = mac + "|" + timestamp;
            Mac mac256 = Mac.getInstance("HmacSHA256");
            mac256.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] digest = mac256.doFinal(data.getBytes("UTF-8"));
            StringBuilder signature = new StringBuilder();
            for (byte value : digest) {
                signature.append(String.format(Locale.US, "", value & 0xff));
            }
            String separator = baseUrl.contains("") ? "" : "";
            return baseUrl + separator + "mac=" + URLEncoder.encode(mac, "UTF-8") + "" + timestamp + "" + signature;
        } catch (Throwable ignored) {
            return baseUrl;
        }
    }
}
