package com.lanlano.buffer;

import android.view.View;
import android.view.ViewGroup;

import com.lanlano.discover.DiscoverActivity;

import org.json.JSONObject;

/**
 * Kind 0, a Discover poster card: a focused card grows a little, the hero shows its item, the
 * poster window follows its row, and the row's next panel page is fetched near its end.
 */
public final class FocusHighlighter implements View.OnFocusChangeListener {
    public final DiscoverActivity activity;
    public final JSONObject item;
    public final RowHolder row;
    public final int kind;

    public FocusHighlighter(DiscoverActivity activity, JSONObject item, RowHolder row, int kind) {
        this.activity = activity;
        this.item = item;
        this.row = row;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        float scale = hasFocus ? 1.08f : 1f;
        v.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
        if (!hasFocus) return;
        activity.showHeroDetails(item);
        if (row.index != activity.visibleCenter) activity.loadVisiblePosters(row.index);
        activity.scrollView.smoothScrollTo(0, row.container.getTop());
        ViewGroup cards = row.rowLayout;
        if (!row.loading && row.page < row.pages && cards.indexOfChild(v) >= cards.getChildCount() - 4) {
            row.loading = true;
            String tab = activity.searchActive ? "" : "&tab=" + DiscoverActivity.tabKeys[activity.selectedTab];
            UiHelper.fetchAsync("discover.php?action=row&key=" + UiHelper.urlEncode(row.key) + tab
                    + "&page=" + (row.page + 1), new SeasonLoadCallback(activity, row.index, row.key, 1));
        }
    }
}
