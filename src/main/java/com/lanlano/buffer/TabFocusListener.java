package com.lanlano.buffer;

import android.view.View;

import com.lanlano.discover.DiscoverActivity;

/**
 * Keeps the tab colours in step with focus, and loads a tab other than the shown one once focus
 * has rested on it for a moment (TabLoadTask kind 0).
 */
public final class TabFocusListener implements View.OnFocusChangeListener {
    public final DiscoverActivity activity;
    public final int tab;

    public TabFocusListener(DiscoverActivity activity, int tab) {
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        activity.refreshTabStyles();
        if (activity.pendingTabLoad != null) UiHelper.MAIN.removeCallbacks(activity.pendingTabLoad);
        activity.pendingTabLoad = null;
        if (!hasFocus || (tab == activity.selectedTab && !activity.searchActive)) return;
        activity.pendingTabLoad = new TabLoadTask(activity, tab, 0);
        UiHelper.MAIN.postDelayed(activity.pendingTabLoad, 700);
    }
}
