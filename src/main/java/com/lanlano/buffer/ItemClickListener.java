/*
 * Starts an action for a clicked card. Kind 0 passes the item's JSON to the details screen, and
 * kind 1 passes the person's id and name to the person screen. Any other kind plays an episode,
 * which requires the activity to be a DetailsActivity.
 */
package com.lanlano.buffer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lanlano.discover.DetailsActivity;
import com.lanlano.discover.PersonActivity;

import org.json.JSONObject;

/**
 * A click on a card, picked by kind: 0 a title opens its details, 1 a cast member opens the
 * person screen, 2 an episode on the details screen plays.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final Activity activity;
    public final JSONObject item;
    public final int kind;

    public ItemClickListener(Activity activity, JSONObject item, int kind) {
        this.activity = activity;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                activity.startActivity(new Intent(activity, DetailsActivity.class).putExtra("item", item.toString()));
                break;
            case 1:
                activity.startActivity(new Intent(activity, PersonActivity.class)
                        .putExtra("id", item.optInt("id")).putExtra("name", item.optString("name")));
                break;
            default: {
                DetailsActivity a = (DetailsActivity) activity;
                // The episode number comes from "episode", then falls back to "number", and is 0
                // when both are missing.
                int episode = item.optInt("episode", item.optInt("number"));
                String show = a.item.optString("title");
                // Without an IMDb id starting with "tt", only a status message is shown and
                // nothing plays.
                if (!a.imdbId.startsWith("tt")) {
                    a.statusView.setText("This title has no IMDb id, so no sources can be found.");
                    break;
                }
                // The caption joins the show, season and episode with the episode name; season 2,
                // episode 5 gives "Show  · S2E5  Name".
                PlaybackLauncher.play(a, show, "series", a.imdbId, a.selectedSeason, episode,
                        show + "  \u00b7  S" + a.selectedSeason + "E" + episode + "  " + item.optString("name"));
                break;
            }
        }
    }
}
