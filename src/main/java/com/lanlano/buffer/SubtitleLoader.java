package com.lanlano.buffer;

import android.widget.Toast;

import com.lanlano.discover.PlayerActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads and parses one external subtitle track on a worker thread, then hands it to the player
 * on the main thread if that track is still the chosen one; a failed load turns subtitles off.
 */
public final class SubtitleLoader implements Runnable {
    public final PlayerActivity activity;
    public final String url;
    public final int index;

    public SubtitleLoader(PlayerActivity activity, String url, int index) {
        this.activity = activity;
        this.url = url;
        this.index = index;
    }

    @Override
    public void run() {
        SubtitleTrack track = null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            try (InputStream in = c.getInputStream()) {
                track = SubtitleTrack.parse(new String(UiHelper.readAll(in), StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) { }
        final SubtitleTrack loaded = track;
        UiHelper.MAIN.post(() -> {
            PlayerActivity a = activity;
            if (a.subtitleIndex != index || a.subtitleState != 2 || a.isFinishing()) return;
            if (loaded != null) {
                a.subtitleTrack = loaded;
                return;
            }
            Toast.makeText(a, "Subtitles could not be loaded", Toast.LENGTH_SHORT).show();
            a.resetSubtitles();
        });
    }
}
