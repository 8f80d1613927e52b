/*
 * Closes the player activity when the playback error dialog is cancelled, so that leaving the
 * dialog also ends the player.
 */
package com.lanlano.buffer;

import android.content.DialogInterface;

import com.lanlano.discover.PlayerActivity;

/** Cancelling the playback error dialog closes the player. */
public final class ErrorDialogCancelListener implements DialogInterface.OnCancelListener {
    public final PlayerActivity activity;

    public ErrorDialogCancelListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
