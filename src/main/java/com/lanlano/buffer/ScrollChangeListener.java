package com.lanlano.buffer;

import android.view.View;

import com.lanlano.discover.DiscoverActivity;

/** Moves the Discover poster window to the row at the top of the scrolled area. */
public final class ScrollChangeListener implements View.OnScrollChangeListener {
    public final DiscoverActivity activity;

    public ScrollChangeListener(DiscoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        for (int r = 0; r < activity.rowSections.size(); r++) {
            RowHolder row = (RowHolder) activity.rowSections.get(r);
            if (row.container.getBottom() > scrollY) {
                if (row.index != activity.visibleCenter) activity.loadVisiblePosters(row.index);
                return;
            }
        }
    }
}
