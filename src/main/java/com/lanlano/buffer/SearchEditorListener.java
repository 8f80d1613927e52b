package com.lanlano.buffer;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlano.discover.DiscoverActivity;

/** The keyboard's Search (or Enter) in the search field runs the search and closes the dialog. */
public final class SearchEditorListener implements TextView.OnEditorActionListener {
    public final DiscoverActivity activity;
    public final Dialog dialog;
    public final EditText input;

    public SearchEditorListener(DiscoverActivity activity, Dialog dialog, EditText input) {
        this.activity = activity;
        this.dialog = dialog;
        this.input = input;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
        activity.runSearch(input.getText().toString());
        dialog.dismiss();
        return true;
    }
}
