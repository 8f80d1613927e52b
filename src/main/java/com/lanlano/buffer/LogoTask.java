package com.lanlano.buffer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a channel logo off the main thread and hands it to the guide's cache (Task kind 2,
 * posted; a failed download posts null so the guide just redraws). Kind 7 (guide logo) decodes
 * it halved until its longer side is under 256 pixels.
 */
public final class LogoTask implements Runnable {
    public final GuideView guide;
    public final String url;
    public final int kind;

    public LogoTask(GuideView guide, String url, int kind) {
        this.guide = guide;
        this.url = url;
        this.kind = kind;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            byte[] data = UiHelper.readAll(conn.getInputStream());
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, o);
            o.inSampleSize = 1;
            while (kind == 7 && Math.max(o.outWidth, o.outHeight) / o.inSampleSize >= 256) o.inSampleSize *= 2;
            o.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, o);
        } catch (Throwable ignored) {
        }
        guide.handler.post(new Task(guide, bitmap, url, 2));
    }
}
