/*
 * Builds one player-side object chosen by the mode fixed at construction, and also handles JSON
 * replies that list subtitles for the owning PlayerActivity. create returns a ComponentFactory for
 * mode 0, a PlayerController for mode 1 and the process-wide BandwidthMeter for any other value.
 * seekPreview shows the seek target over the video and, when immediate, records it and ends the
 * preview through the activity.
 */
package com.lanlano.buffer;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.lanlano.discover.PlayerActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayerComponents implements ResponseCallback {
    public final int mode;
    public final PlayerActivity activity;

    public PlayerComponents(PlayerActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    // Builds the component selected by mode.
    public final Object create() {
        switch (this.mode) {
            case 0: {
                Object cached = ComponentFactory.instance;
                new LoaderOptions();
                Context context = this.activity;
                new Holder(12, (byte) 0);
                context.getApplicationContext();
                ComponentFactory factory = new ComponentFactory(15);
                HashMap first = new HashMap<>();
                HashMap second = new HashMap<>();
                first.clear();
                second.clear();
                return factory;
            }
            case 1:
                return new PlayerController(this.activity);
            default:
                PlayerActivity activityVar = this.activity;
                EstimateTable defaults = BandwidthMeter.defaultEstimates;
                BandwidthMeter returnLooper;
                // Lazy singleton under the class lock, so concurrent callers share the first meter
                // built, and its builder uses only the first caller's activity.
                synchronized (BandwidthMeter.class) {
                    if (BandwidthMeter.instance == null) {
                        BandwidthMeterBuilder builder = new BandwidthMeterBuilder(activityVar);
                        BandwidthMeter.instance = new BandwidthMeter(builder.context, builder.estimates, builder.windowSize, builder.clock, builder.resetOnChange);
                    }
                    returnLooper = BandwidthMeter.instance;
                }
                return returnLooper;
        }
    }

    /**
     * Converts a fraction of the duration to milliseconds: 0.25 of 3,600,000 ms gives 900,000 ms.
     * Nothing happens before the player is ready or while the duration is zero or negative.
     */
    public final void seekPreview(float fraction, boolean immediate) {
        String currentUrl = PlayerActivity.current;
        PlayerActivity act = this.activity;
        long total = act.getDuration();
        if (!act.isReady || total <= 0L) return;
        int seekMs = (int)(fraction * total);
        Handler mainHandler = UiHelper.MAIN;
        // Removing the hide callback keeps the controls on screen during the preview.
        mainHandler.removeCallbacks(act.hideControlsRunnable);
        act.seekOverlay.setText(PlayerActivity.formatTime(seekMs));
        act.seekOverlay.setVisibility(View.VISIBLE);
        // Only the immediate path stores pendingSeekMs and cancels the overlay hide; otherwise
        // only the overlay text and visibility change.
        if (immediate) {
            act.pendingSeekMs = seekMs;
            mainHandler.removeCallbacks(act.seekHideRunnable);
            act.clearSeek();
       }
    }

    @Override
    public final void onResponse(JSONObject response, String tmdbType) {
        String currentUrl = PlayerActivity.current;
        PlayerActivity act = this.activity;
        // A null reply, or one without a subtitles array, returns before clearing, so earlier
        // tracks stay.
        JSONArray subs = (response != null) ? response.optJSONArray("subtitles") : null;
        if (subs == null) return;
        act.subtitleTracks.clear();
        for (int i = 0; i < subs.length(); i++) {
            JSONObject o = subs.optJSONObject(i);
            // Entries that are not objects or that have an empty url are skipped, and a missing
            // lang becomes "und".
            if (o == null || o.optString("url").isEmpty()) continue;
            act.subtitleTracks.add(new String[]{o.optString("lang", "und"), o.optString("url")});
        }
        // Read from discover_sub_lang with a default of "off", which turns off the automatic pick.
        String saved = act.getSharedPreferences("discover_resume", 0).getString("discover_sub_lang", "off");
        // The saved language is applied once only. savedSubtitleApplied is set before selectSubtitle, so
        // later replies do not reselect, and only the first matching track is used.
        if (!act.savedSubtitleApplied && !"off".equals(saved)) {
            for (int j = 0; j < act.subtitleTracks.size(); j++) {
                if (((String[]) act.subtitleTracks.get(j))[0].equals(saved)) { act.savedSubtitleApplied = true; act.selectSubtitle(j); return; }
            }
        }
    }
}
