package com.lanlano.buffer;

import android.view.View;

import com.lanlano.discover.DiscoverActivity;

/** Kind 0: the Discover Search button opens the search dialog. */
public final class SearchClickListener implements View.OnClickListener {
    public final int kind;
    public final DiscoverActivity activity;

    public SearchClickListener(int kind, DiscoverActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showSearchDialog();
    }
}
