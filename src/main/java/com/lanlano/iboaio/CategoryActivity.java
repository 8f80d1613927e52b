/*
 * Builds its layout in code and fills a grid with poster cards from the row passed in the intent,
 * then pages in more. After every key press, dispatchKeyEvent passes the focused card's index to
 * loadMoreIfNear, which requests page + 1 once focus reaches the last two grid lines. The loading
 * flag lets only one request run at a time, and addPage clears it and appends the titles.
 */
package com.lanlano.iboaio;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlano.buffer.SeasonLoadCallback;
import com.lanlano.buffer.UiHelper;
import com.lanlano.buffer.ViewFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Discover category picked in DiscoverCats: a grid of the row's titles (extras tab, key,
 * title, row, kind), with the row's further panel pages added as focus nears the end. A card
 * opens its title's details.
 */
public class CategoryActivity extends Activity {
    public String tab, key;
    public int page, pages;
    /**
     * Set true when a page is requested and cleared in addPage, so only one request is in flight.
     */
    public boolean loading;
    // Bumped per page request; an answer for an older one is dropped.
    public int requestSeq;
    /**
     * Cards per grid line, used by loadMoreIfNear to find the last two lines.
     */
    public int columns;
    public GridLayout grid;
    public TextView statusView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        tab = getIntent().getStringExtra("tab");
        key = getIntent().getStringExtra("key");
        JSONObject row;
        try {
            row = new JSONObject(getIntent().getStringExtra("row"));
        } catch (Exception e) {
            // A missing or malformed row extra gives page 1, pages 0 and no items, so no paging
            // ever starts.
            row = new JSONObject();
        }
        page = row.optInt("page", 1);
        pages = row.optInt("pages", 0);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0D1015);
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setClipChildren(false);
        int side = UiHelper.dpToPx(this, 56);
        col.setPadding(side, UiHelper.dpToPx(this, 36), side, UiHelper.dpToPx(this, 40));
        scroll.addView(col);
        root.addView(scroll);

        TextView kindView = UiHelper.createTextView(this, 15, 0xFF2F80ED, true);
        kindView.setText("tv".equals(getIntent().getStringExtra("kind")) ? "TV SHOWS" : "MOVIES");
        col.addView(kindView);
        TextView titleView = UiHelper.createTextView(this, 30, Color.WHITE, true);
        titleView.setText(getIntent().getStringExtra("title"));
        titleView.setPadding(0, UiHelper.dpToPx(this, 4), 0, UiHelper.dpToPx(this, 12));
        col.addView(titleView);
        statusView = UiHelper.createTextView(this, 16, 0xFFB4BCC8, false);
        col.addView(statusView);

        int cell = UiHelper.dpToPx(this, 130);
        // The 130 dp cell matches a card's 116 dp width plus its 14 dp right margin; at 1920 px
        // wide and density 2, (1920 - 224) / 260 gives 7 columns, and never fewer than 1.
        columns = Math.max(1, (getResources().getDisplayMetrics().widthPixels - 2 * side) / cell);
        grid = new GridLayout(this);
        grid.setColumnCount(columns);
        grid.setClipChildren(false);
        col.addView(grid);
        setContentView(root);

        JSONArray items = row.optJSONArray("items");
        addItems(items == null ? new JSONArray() : items);
        if (grid.getChildCount() > 0) grid.getChildAt(0).requestFocus();
        else statusView.setText("No titles in this category.");
        // Checking index 0 fetches at once when the first page fills less than two lines; with 7
        // columns and 8 cards, 0 is at least 8 - 14.
        loadMoreIfNear(0);
    }

    public final void addItems(JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped and add no card.
            if (item == null) continue;
            View card = ViewFactory.posterCard(this, item, grid);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = UiHelper.dpToPx(this, 116);
            params.height = UiHelper.dpToPx(this, 174);
            params.rightMargin = UiHelper.dpToPx(this, 14);
            params.bottomMargin = UiHelper.dpToPx(this, 18);
            grid.addView(card, params);
        }
    }

    /** Fetches the next page when the card at index is in the last two grid lines. */
    public final void loadMoreIfNear(int index) {
        // With 30 cards and 7 columns, indexes from 16 upward trigger a fetch; page >= pages also
        // stops paging when pages is 0.
        if (loading || page >= pages || index < grid.getChildCount() - 2 * columns) return;
        loading = true;
        // page advances only when the answer arrives, and each request takes a new requestSeq.
        UiHelper.fetchAsync("discover.php?action=row&tab=" + UiHelper.urlEncode(tab) + "&key=" + UiHelper.urlEncode(key)
                + "&page=" + (page + 1), new SeasonLoadCallback(this, ++requestSeq, key, 3));
    }

    /** A further page's answer: its titles join the grid. */
    public final void addPage(JSONObject response) {
        // loading is cleared even for a null or item-less answer, so a later key press can ask
        // again.
        loading = false;
        JSONArray items = response == null ? null : response.optJSONArray("items");
        if (items == null) return;
        // A missing page defaults to page + 1 and a missing pages keeps the old total.
        page = response.optInt("page", page + 1);
        pages = response.optInt("pages", pages);
        // Checked before adding, so focus and the status text change only when the grid was empty,
        // as when the intent row held no titles.
        boolean empty = grid.getChildCount() == 0;
        addItems(items);
        if (empty && grid.getChildCount() > 0) {
            statusView.setText("");
            grid.getChildAt(0).requestFocus();
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // super runs first so focus has already moved when the focused card's index is read.
        boolean handled = super.dispatchKeyEvent(event);
        View focused = getCurrentFocus();
        // Only direct children of the grid, the cards, count toward paging.
        if (focused != null && focused.getParent() == grid) loadMoreIfNear(grid.indexOfChild(focused));
        return handled;
    }
}
