package com.lanlano.buffer;

import android.view.View;

import com.lanlano.discover.DiscoverActivity;

/** A click on a Discover tab loads it, dropping any pending load of a focused tab. */
public final class TabClickListener implements View.OnClickListener {
    public final DiscoverActivity activity;
    public final int tab;

    public TabClickListener(DiscoverActivity activity, int tab) {
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public void onClick(View v) {
        if (activity.pendingTabLoad != null) UiHelper.MAIN.removeCallbacks(activity.pendingTabLoad);
        activity.selectTab(tab, true);
    }
}
