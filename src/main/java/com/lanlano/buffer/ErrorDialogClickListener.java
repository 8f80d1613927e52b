/*
 * Handles a button of the playback error dialog. Kind 0 first offers the player's stream URL to
 * other apps through a chooser, and every kind then finishes the player activity.
 */
package com.lanlano.buffer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.lanlano.discover.PlayerActivity;

/** The playback error dialog: kind 0 opens the stream in another player app, kind 1 goes back; both close the player. */
public final class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    public final PlayerActivity activity;
    public final int kind;

    public ErrorDialogClickListener(PlayerActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(activity.streamUrl), "video/*");
                activity.startActivity(Intent.createChooser(intent, "Open with"));
            } catch (Exception e) {
                // If starting the chooser throws, a short toast is shown and the player still
                // closes below.
                Toast.makeText(activity, "No other player found", Toast.LENGTH_SHORT).show();
            }
        }
        activity.finish();
    }
}
