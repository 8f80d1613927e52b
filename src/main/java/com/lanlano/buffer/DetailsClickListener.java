package com.lanlano.buffer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.lanlano.discover.DetailsActivity;

/** A details screen action, picked by kind: 0 play (resuming a saved position), 1 play from the start, 2 trailer. */
public final class DetailsClickListener implements View.OnClickListener {
    public final DetailsActivity activity;
    public final int kind;

    public DetailsClickListener(DetailsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                activity.playMovie(true);
                break;
            case 1:
                activity.playMovie(false);
                break;
            default:
                // The trailer key is a YouTube video id: the YouTube app first, then any browser.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + activity.trailerKey)));
                } catch (ActivityNotFoundException e) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.youtube.com/watch?v=" + activity.trailerKey)));
                    } catch (ActivityNotFoundException e2) {
                        Toast.makeText(activity, "No app can play the trailer", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
