/*
 * Handles a dialog click in one of two ways chosen by mode: mode 0 runs a search in
 * DiscoverActivity with the text of the EditText target, and any other mode saves a live TV style
 * preference from the clicked index, closes the dialog and shows the chosen label.
 */
package com.lanlano.buffer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.lanlano.discover.DiscoverActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final Activity activity;
    public final Object target;

    public DialogClickListener(Activity activity, Object target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                DiscoverActivity d = (DiscoverActivity) activity;
                d.runSearch(((EditText) target).getText().toString());
                break;
            default: {
                SharedPreferences sp = activity.getSharedPreferences("aio_panel", Context.MODE_PRIVATE);
                // Index 0 stores guide; every other index stores classic.
                sp.edit().putString("live_style_user", which == 0 ? "guide" : "classic").apply();
                dialog.dismiss();
                // target must be a String[] holding an entry at index which.
                Toast.makeText(activity, "Live TV: " + ((String[]) target)[which],
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
