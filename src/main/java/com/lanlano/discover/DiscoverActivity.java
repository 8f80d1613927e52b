/*
 * Builds a full-screen browse screen entirely in code: a backdrop image with gradient shades, a
 * hero panel holding a nav bar (tabs and a search button) above title, meta and overview text, a
 * vertical scroll of horizontal poster rows, and a centred status overlay. selectTab either
 * renders a tab's rows from tabCache or clears the rows and fetches them, handing a
 * TabLoadCallback the new requestSeq value. renderRows rebuilds every row, adding a filtered My
 * List row first when no search is shown. loadVisiblePosters binds images only near the focused
 * row, and the key handlers move D-pad focus between the nav bar and the first row.
 */
package com.lanlano.discover;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlano.buffer.ActionClickListener;
import com.lanlano.buffer.DetailsUpdater;
import com.lanlano.buffer.DialogClickListener;
import com.lanlano.buffer.FocusHighlighter;
import com.lanlano.buffer.Initializer;
import com.lanlano.buffer.RowHolder;
import com.lanlano.buffer.ScrollChangeListener;
import com.lanlano.buffer.SearchClickListener;
import com.lanlano.buffer.SearchEditorListener;
import com.lanlano.buffer.SeasonLoadCallback;
import com.lanlano.buffer.TabClickListener;
import com.lanlano.buffer.TabFocusListener;
import com.lanlano.buffer.TabLoadCallback;
import com.lanlano.buffer.TabLoadTask;
import com.lanlano.buffer.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverActivity extends Activity {
    // Tab keys sent to discover.php, and the labels shown for them in the nav bar.
    public static final String[] tabKeys = {"home", "movies", "tv"};
    public static final String[] tabTitles = {"Home", "Movies", "TV Shows"};

    /**
     * Filled in onCreate in tab order, so index i always matches tabKeys[i] and tabTitles[i];
     * refreshTabStyles dereferences every entry.
     */
    public final TextView[] tabViews = new TextView[tabTitles.length];
    /**
     * Index into tabKeys of the tab being shown or loaded; it is highlighted only while
     * searchActive is false.
     */
    public int selectedTab = 0;
    /**
     * Incremented by every selectTab and runSearch call, and the new value is passed to that
     * call's fetch callback, so an older request never carries the latest number.
     */
    public int requestSeq = 0;
    /**
     * Row index last passed to loadVisiblePosters; -1 until the first render.
     */
    public int visibleCenter = -1;
    /**
     * Looked up by tabKeys entry and cast to JSONArray in selectTab; a hit renders at once with no
     * fetch.
     */
    public final HashMap tabCache = new HashMap();
    /**
     * One RowHolder per rendered row, in the same order as rowsContainer's children; each holder's
     * index equals its position here. It is cleared together with rowsContainer.
     */
    public final ArrayList rowSections = new ArrayList();
    // Nav bar branding text, read from the panel prefs in onCreate.
    public String navTitle = "Discover";

    public ImageView backdropView;
    public TextView titleView;
    public TextView metaView;
    public TextView overviewView;
    public TextView statusView;
    public ProgressBar progressBar;
    public LinearLayout navBar;
    public LinearLayout rowsContainer;
    public ScrollView scrollView;
    /**
     * Last DetailsUpdater posted by showHeroDetails, kept so the next call can remove it before it
     * runs.
     */
    public DetailsUpdater pendingDetailsUpdate;
    /**
     * Removed from the main handler before a D-pad DOWN commits a tab, so it cannot run after that
     * commit.
     */
    public TabLoadTask pendingTabLoad;
    /**
     * While true, no tab is highlighted, renderRows skips the My List row, BACK reloads the
     * selected tab and onResume does not re-render; selectTab resets it.
     */
    public boolean searchActive;
    // Last rendered tab rows, kept so onResume can re-render them when My List changed.
    public JSONArray currentRows;
    /**
     * -1 means nothing has been rendered yet. onResume re-renders only when
     * Initializer.syncVersion no longer equals this value.
     */
    public int lastSyncVersion = -1;

    /**
     * Builds the view tree in drawing order: root children are drawn in the order they are added,
     * so the backdrop comes first, then the two shades, then the foreground, and the status
     * overlay is added last so it draws on top.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                               WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Branding title from the panel prefs.
        navTitle = getSharedPreferences("aio_panel", MODE_PRIVATE).getString("discover_nav_title", "Discover");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0D1015);

        backdropView = new ImageView(this);
        backdropView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdropView.setAlpha(0.55f);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The backdrop covers 72% of the width and 62% of the height, pinned top-right; on a
        // 1920x1080 screen that is 1382x669 px.
        FrameLayout.LayoutParams backdropParams =
                new FrameLayout.LayoutParams((int) (screenWidth * 0.72f), (int) (screenHeight * 0.62f));
        backdropParams.gravity = Gravity.TOP | Gravity.END;
        root.addView(backdropView, backdropParams);

        View leftShade = new View(this);
        leftShade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xFF0D1015, 0}));
        FrameLayout.LayoutParams leftShadeParams =
                new FrameLayout.LayoutParams((int) (screenWidth * 0.40f), (int) (screenHeight * 0.62f));
        leftShadeParams.gravity = Gravity.TOP | Gravity.START;
        // The shade starts at 28% of the width, exactly the backdrop's left edge (1 - 0.72), and
        // runs 40% across. It fades from the page colour to transparent so the image blends into
        // the background on its left.
        leftShadeParams.leftMargin = (int) (screenWidth * 0.28f);
        root.addView(leftShade, leftShadeParams);

        View bottomFade = new View(this);
        bottomFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {0xFF0D1015, 0}));
        FrameLayout.LayoutParams bottomFadeParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.25f));
        // Spans 38% to 63% of the height, covering the backdrop's lower edge at 62% so the image
        // fades into the page colour.
        bottomFadeParams.topMargin = (int) (screenHeight * 0.38f);
        root.addView(bottomFade, bottomFadeParams);

        LinearLayout foreground = new LinearLayout(this);
        foreground.setOrientation(LinearLayout.VERTICAL);
        root.addView(foreground, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout heroPanel = new LinearLayout(this);
        heroPanel.setOrientation(LinearLayout.VERTICAL);
        heroPanel.setPadding(UiHelper.dpToPx(this, 48), UiHelper.dpToPx(this, 22),
                             UiHelper.dpToPx(this, 48), UiHelper.dpToPx(this, 8));

        // Nav row: branding title, then the tabs, with search pushed to the right.
        navBar = new LinearLayout(this);
        navBar.setGravity(Gravity.CENTER_VERTICAL);

        TextView brand = UiHelper.createTextView(this, 15, 0xFF2F80ED, true);
        brand.setText(navTitle.toUpperCase());
        brand.setLetterSpacing(0.12f);
        brand.setPadding(0, 0, UiHelper.dpToPx(this, 22), 0);
        navBar.addView(brand);

        for (int i = 0; i < tabTitles.length; i++) {
            TextView tab = UiHelper.createTextView(this, 16, 0xFFFFFFFF, true);
            tab.setText(tabTitles[i]);
            tab.setPadding(UiHelper.dpToPx(this, 18), UiHelper.dpToPx(this, 7),
                           UiHelper.dpToPx(this, 18), UiHelper.dpToPx(this, 7));

            // A StateListDrawable uses the first state set that matches. Focused (solid blue) must
            // come before selected (translucent white), so a focused selected tab shows blue. The
            // empty state set goes last as the fallback.
            StateListDrawable background = new StateListDrawable();
            int radius = UiHelper.dpToPx(this, 20);
            background.addState(new int[] {android.R.attr.state_focused},
                    UiHelper.createRoundedBackground(radius, 0xFF2F80ED));
            background.addState(new int[] {android.R.attr.state_selected},
                    UiHelper.createRoundedBackground(radius, 0x33FFFFFF));
            background.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
            tab.setBackground(background);

            tab.setFocusable(true);
            tab.setClickable(true);
            final int tabIndex = i;
            tab.setOnClickListener(new TabClickListener(this, tabIndex));
            tab.setOnFocusChangeListener(new TabFocusListener(this, tabIndex));

            LinearLayout.LayoutParams tabParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tabParams.rightMargin = UiHelper.dpToPx(this, 8);
            navBar.addView(tab, tabParams);
            tabViews[i] = tab;
        }

        View navSpacer = new View(this);
        // A zero-width view with weight 1 takes all leftover width, pushing the search button to
        // the right end of the nav row.
        navBar.addView(navSpacer, new LinearLayout.LayoutParams(0, 1, 1));

        TextView searchButton = UiHelper.createTextView(this, 15, 0xFFFFFFFF, true);
        searchButton.setText("⌕  Search");
        searchButton.setPadding(UiHelper.dpToPx(this, 18), UiHelper.dpToPx(this, 8),
                                UiHelper.dpToPx(this, 18), UiHelper.dpToPx(this, 8));
        searchButton.setBackground(UiHelper.createFocusBackground(this));
        searchButton.setFocusable(true);
        searchButton.setOnClickListener(new SearchClickListener(0, this));
        navBar.addView(searchButton);
        heroPanel.addView(navBar);
        // Must run after the loop, since it reads every tabViews entry.
        refreshTabStyles();

        // Hero content below the nav row: title, then meta and overview.
        titleView = UiHelper.createTextView(this, 32, 0xFFFFFFFF, true);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(0, UiHelper.dpToPx(this, 14), 0, 0);
        heroPanel.addView(titleView);

        metaView = UiHelper.createTextView(this, 15, 0xFFB4BCC8, false);
        metaView.setPadding(0, UiHelper.dpToPx(this, 4), 0, UiHelper.dpToPx(this, 8));
        heroPanel.addView(metaView);

        overviewView = UiHelper.createTextView(this, 15, 0xFFD5DAE1, false);
        overviewView.setMaxLines(2);
        overviewView.setEllipsize(TextUtils.TruncateAt.END);
        overviewView.setLineSpacing(0, 1.15f);
        heroPanel.addView(overviewView, new LinearLayout.LayoutParams(
                (int) (screenWidth * 0.50f), LinearLayout.LayoutParams.WRAP_CONTENT));

        foreground.addView(heroPanel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.40f)));

        // Rows start directly under the hero padding; no gap above the first row.
        scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setSmoothScrollingEnabled(true);
        rowsContainer = new LinearLayout(this);
        rowsContainer.setOrientation(LinearLayout.VERTICAL);
        rowsContainer.setClipChildren(false);
        // Bottom padding of 35% of the height lets the last rows scroll up well clear of the
        // screen's bottom edge.
        rowsContainer.setPadding(0, 0, 0, (int) (screenHeight * 0.35f));
        scrollView.addView(rowsContainer);
        scrollView.setOnScrollChangeListener(new ScrollChangeListener(this));

        // Zero height with weight 1 makes the scroll view fill whatever height the hero panel
        // leaves.
        foreground.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(this);
        statusRow.addView(progressBar, new LinearLayout.LayoutParams(
                UiHelper.dpToPx(this, 36), UiHelper.dpToPx(this, 36)));
        statusView = UiHelper.createTextView(this, 17, 0xFFB4BCC8, false);
        statusView.setPadding(UiHelper.dpToPx(this, 14), 0, 0, 0);
        statusRow.addView(statusView);
        // Fills the whole root and centres the spinner and text. setStatus hides or shows this row
        // as a unit.
        root.addView(statusRow, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);

        // Home (index 0) is the landing tab; focusFirstCard pulls focus onto the
        // first loaded row's first poster.
        selectTab(0, true);

        com.lanlano.iboaio.DiscoverCats.attach(this);
    }

    /* ---- Tab nav ---- */

    public final void selectTab(final int tab, final boolean focusFirstCard) {
        // Resets search mode, so selecting a tab always returns to tab rows even if it is the tab
        // already selected.
        selectedTab = tab;
        searchActive = false;
        refreshTabStyles();
        // Incremented before the cache check, so even a cached render moves requestSeq past any
        // fetch still in flight.
        final int request = ++requestSeq;

        JSONArray cached = (JSONArray) tabCache.get(tabKeys[tab]);
        if (cached != null) {
            // A cache hit hides the status overlay, because setStatus(null, false) hides the whole
            // row.
            setStatus(null, false);
            renderRows(cached, focusFirstCard);
            return;
        }

        // Not cached yet — clear and show a loading state, then fetch the
        // tab's row list (posters lazy-load in renderRows).
        rowsContainer.removeAllViews();
        rowSections.clear();
        setStatus("Loading…", true);
        // The tab key goes into the query, so tab 1 requests action=home with tab=movies.
        UiHelper.fetchAsync("discover.php?action=home&tab=" + tabKeys[tab],
                new TabLoadCallback(this, request, tab, focusFirstCard));
    }

    public final void refreshTabStyles() {
        // Sets the selected state only on the chosen tab outside search. Text is white when a tab
        // is active or focused and grey otherwise; during a search every tab is grey unless
        // focused.
        for (int i = 0; i < tabViews.length; i++) {
            boolean active = i == selectedTab && !searchActive;
            tabViews[i].setSelected(active);
            tabViews[i].setTextColor(active || tabViews[i].isFocused() ? 0xFFFFFFFF : 0xFF9AA3B0);
        }
    }

    /* ---- Row rendering with lazy poster binding ---- */

    public final void renderRows(JSONArray rows, boolean focusFirstCard) {
        // Stores the unmodified rows, so a re-render from onResume passes them through
        // ContinueWatch.rows and the My List step again.
        currentRows = rows;             // remember for re-rendering in onResume
        // Let ContinueWatch adjust the rows for this tab (it is told whether a search is shown).
        String hookKey = tabKeys[selectedTab];
        JSONArray shown = com.lanlano.iboaio.ContinueWatch.rows(this, rows, searchActive, hookKey);
        // Recorded at render time so onResume can tell whether the sync version changed after this
        // render.
        lastSyncVersion = Initializer.syncVersion;
        if (!searchActive) {
            // Prepend the user's My List row. Home shows every saved item; the Movies
            // and TV Shows tabs show only saves of their own type.
            JSONArray my = Initializer.getMyList(this);
            JSONArray mine = new JSONArray();
            // Maps the tab key to a saved-item type; Home maps to "", which disables the filter.
            // An entry with no type counts as "movie", so on the TV tab it is skipped.
            String want = hookKey.equals("movies") ? "movie" : (hookKey.equals("tv") ? "tv" : "");
            for (int m = 0; m < my.length(); m++) {
                JSONObject entry = my.optJSONObject(m);
                if (entry == null) continue;
                if (!want.isEmpty() && !want.equals(entry.optString("type", "movie"))) continue;
                mine.put(entry);
            }
            // The My List row is added only when non-empty. It has no key, page or pages, so its
            // holder gets "", 1 and 0.
            if (mine.length() != 0) {
                JSONArray combined = new JSONArray();
                // JSONObject.put declares a checked JSONException, hence the try.
                try { combined.put(new JSONObject().put("title", "My List").put("items", mine)); }
                catch (Exception ignored) {}
                // The shown rows follow My List, so My List becomes row index 0, which the D-pad
                // UP and DOWN rules in dispatchKeyEvent treat as the first row.
                for (int i = 0; i < shown.length(); i++) combined.put(shown.opt(i));
                shown = combined;
            }
        }
        rowsContainer.removeAllViews();
        rowSections.clear();

        View firstCard = null;
        JSONObject firstItem = null;

        // Null rows are skipped before a holder is made, so holder indices stay contiguous.
        for (int r = 0; r < shown.length(); r++) {
            JSONObject row = shown.optJSONObject(r);
            if (row == null) continue;

            RowHolder holder = new RowHolder();
            holder.index = rowSections.size();
            holder.key = row.optString("key");
            // A missing page defaults to 1 and a missing pages value defaults to 0.
            holder.page = row.optInt("page", 1);
            holder.pages = row.optInt("pages", 0);

            holder.container = new LinearLayout(this);
            holder.container.setOrientation(LinearLayout.VERTICAL);
            TextView rowTitle = UiHelper.createTextView(this, 19, 0xFFFFFFFF, true);
            rowTitle.setText(row.optString("title"));
            rowTitle.setPadding(UiHelper.dpToPx(this, 48), UiHelper.dpToPx(this, 10), 0, UiHelper.dpToPx(this, 8));
            holder.container.addView(rowTitle);

            HorizontalScrollView horizontal = new HorizontalScrollView(this);
            horizontal.setHorizontalScrollBarEnabled(false);
            // Disabling clipping on the scroll view, row layout and container lets card content
            // drawn beyond a view's bounds show instead of being cut at the row edges.
            horizontal.setClipToPadding(false);
            horizontal.setPadding(UiHelper.dpToPx(this, 48), UiHelper.dpToPx(this, 12),
                                  UiHelper.dpToPx(this, 48), UiHelper.dpToPx(this, 14));

            holder.rowLayout = new LinearLayout(this);
            holder.rowLayout.setClipChildren(false);
            horizontal.setClipChildren(false);
            holder.container.setClipChildren(false);
            horizontal.addView(holder.rowLayout);
            holder.container.addView(horizontal);
            rowsContainer.addView(holder.container);
            rowSections.add(holder);

            JSONArray items = row.optJSONArray("items");
            int itemCount = items == null ? 0 : items.length();
            View rowFirstCard = null;
            for (int i = 0; i < itemCount; i++) {
                View card = addPosterCard(holder, items.optJSONObject(i));
                // addPosterCard returns null for null items, so rowFirstCard is the card of the
                // first non-null item.
                if (rowFirstCard == null) rowFirstCard = card;
            }

            // The hero shows the first item of the row that holds the first card.
            if (firstCard == null) {
                firstItem = items == null ? null : items.optJSONObject(0);
                firstCard = rowFirstCard;
            }
        }

        scrollView.smoothScrollBy(0, 0);
        // Jumps to the top so the new rows start at row 0, matching the window loaded next.
        scrollView.scrollTo(0, 0);
        // With center 0 this binds rows 0 to 3; row -1 does not exist.
        loadVisiblePosters(0);

        if (firstItem != null) showHeroDetails(firstItem);
        if (firstCard != null && focusFirstCard) firstCard.requestFocus();
    }

    /**
     * Returns null without adding anything for a null item. Each card is 116x174 dp with a 14 dp
     * gap. posterViews and posterUrls are appended in step, so the same index links a view to its
     * URL in loadVisiblePosters.
     */
    public final FrameLayout addPosterCard(RowHolder row, JSONObject item) {
        if (item == null) return null;

        FrameLayout card = new FrameLayout(this);
        card.setFocusable(true);
        card.setBackground(UiHelper.createRoundedBackground(UiHelper.dpToPx(this, 8), 0xFF1C212B));
        card.setForeground(UiHelper.createFocusOverlay(this));

        ImageView poster = new ImageView(this);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(poster, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout.LayoutParams layoutParams =
            new LinearLayout.LayoutParams(UiHelper.dpToPx(this, 116), UiHelper.dpToPx(this, 174));
        layoutParams.rightMargin = UiHelper.dpToPx(this, 14);
        row.rowLayout.addView(card, layoutParams);

        row.posterViews.add(poster);
        // optString yields "" when the item has no poster.
        row.posterUrls.add(item.optString("poster"));

        card.setOnFocusChangeListener(new FocusHighlighter(this, item, row, 0));
        card.setOnClickListener(new ActionClickListener(this, item, 2));
        com.lanlano.iboaio.ContinueWatch.card(this, card, item);
        return card;
    }

    // Binds posters only for rows near rowIndex (one above, three below) and
    // releases the images of all other rows.
    public final void loadVisiblePosters(int rowIndex) {
        // For rowIndex 2, rows 1 to 5 are bound and all others released. The view's tag is
        // compared with the URL to skip reloading, and a non-null tag marks an image for release.
        visibleCenter = rowIndex;
        for (int r = 0; r < rowSections.size(); r++) {
            RowHolder row = (RowHolder) rowSections.get(r);
            boolean visible = row.index >= rowIndex - 1 && row.index <= rowIndex + 3;
            for (int item = 0; item < row.posterViews.size(); item++) {
                ImageView poster = (ImageView) row.posterViews.get(item);
                String url = (String) row.posterUrls.get(item);
                if (visible) {
                    if (!url.equals(poster.getTag())) UiHelper.loadPoster(poster, url);
                } else if (poster.getTag() != null) {
                    // Clearing the tag makes the next visible pass load this poster again.
                    poster.setTag(null);
                    poster.setImageDrawable(null);
                }
            }
        }
    }

    /* ---- Search dialog and nav focus ---- */

    public final void showSearchDialog() {
        // The positive button and the keyboard's search action go to separate listeners; Cancel
        // has no listener and only dismisses the dialog.
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setHint("Movie or show name");
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Search")
                .setView(input)
                .setPositiveButton("Search", new DialogClickListener(this, input, 0))
                .setNegativeButton("Cancel", null)
                .create();

        // Set after create() so the listener can be given the finished dialog.
        input.setOnEditorActionListener(new SearchEditorListener(this, dialog, input));

        dialog.show();
        input.requestFocus();
    }

    /**
     * Walks from the focused view up through its parents and returns true if navBar or any view
     * inside it has focus. The walk stops at the first parent that is not a View; no focus gives
     * false.
     */
    public final boolean isFocusInNavBar() {
        View focused = getCurrentFocus();
        while (focused != null) {
            if (focused == navBar) return true;
            if (focused.getParent() instanceof View) focused = (View) focused.getParent();
            else focused = null;
        }
        return false;
    }

    /* ---- Helpers ---- */

    public final void runSearch(final String query) {
        // A blank or whitespace-only query returns before the status changes or requestSeq moves;
        // otherwise the trimmed query is URL-encoded into the request.
        if (query.trim().isEmpty()) return;
        setStatus("Searching…", true);
        final int request = ++requestSeq;
        UiHelper.fetchAsync("discover.php?action=search&q=" + UiHelper.urlEncode(query.trim()),
                new SeasonLoadCallback(this, request, query, 2));
    }

    /**
     * For example, (null, true) shows the spinner with empty text, and (null, false) hides the
     * whole status row.
     */
    public final void setStatus(String text, boolean busy) {
        statusView.setText(text == null ? "" : text);
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        ((View) statusView.getParent()).setVisibility(text != null || busy ? View.VISIBLE : View.GONE);
    }

    /**
     * The text fields change at once. If focus passes three cards within 250 ms, only the
     * DetailsUpdater for the last card stays posted.
     */
    public final void showHeroDetails(JSONObject item) {
        titleView.setText(item.optString("title"));
        metaView.setText(UiHelper.formatMetadata(item));
        overviewView.setText(item.optString("overview"));

        // Debounced: the delayed update only runs once focus has rested on an item for 250 ms.
        if (pendingDetailsUpdate != null) UiHelper.MAIN.removeCallbacks(pendingDetailsUpdate);
        pendingDetailsUpdate = new DetailsUpdater(this, item, 4);
        UiHelper.MAIN.postDelayed(pendingDetailsUpdate, 250);
    }

    /* ---- Focus management ---- */

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are intercepted; key-ups always reach the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            View focused = getCurrentFocus();

            // UP from a card in the first row focuses the selected tab (no tab load).
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && focused != null && !rowSections.isEmpty()
                    && focused.getParent() == ((RowHolder) rowSections.get(0)).rowLayout) {
                tabViews[selectedTab].requestFocus();
                return true;
            }
            // DOWN on a tab other than the shown one (or on any tab while a search is
            // shown) loads that tab, dropping any pending tab load first.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isFocusInNavBar()) {
                for (int i = 0; i < tabViews.length; i++) {
                    // DOWN on the tab already shown, with no search active, matches nothing here
                    // and falls through to the next rule.
                    if (focused == tabViews[i] && (i != selectedTab || searchActive)) {
                        if (pendingTabLoad != null) UiHelper.MAIN.removeCallbacks(pendingTabLoad);
                        selectTab(i, true);     // real commit — loads the focused tab
                        return true;
                    }
                }
            }
            // Otherwise DOWN from the nav scrolls back to the top and focuses the first card.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && isFocusInNavBar()
                    && !rowSections.isEmpty()
                    && ((RowHolder) rowSections.get(0)).rowLayout.getChildCount() > 0) {
                scrollView.scrollTo(0, 0);
                ((RowHolder) rowSections.get(0)).rowLayout.getChildAt(0).requestFocus();
                return true;
            }
        }

        // refreshTabStyles runs after the default dispatch so it sees any focus change that this
        // key caused.
        boolean handled = super.dispatchKeyEvent(event);
        // Keep the tab highlight in step with focus after every key event.
        refreshTabStyles();
        return handled;
    }

    /**
     * The SEARCH key always opens the search dialog, whatever has focus.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) { showSearchDialog(); return true; }
        // BACK while search results are shown reloads the selected tab.
        if (keyCode == KeyEvent.KEYCODE_BACK && searchActive) {
            // Uses the cached rows when present; otherwise the tab is fetched again.
            selectTab(selectedTab, true);
            return true;
        }
        // BACK while focus is outside the nav bar (and not in touch mode) moves focus up
        // to the selected tab; otherwise BACK gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View focused = getCurrentFocus();
            // If the tab cannot take focus, requestFocus returns false and BACK falls through to
            // the default Activity handling.
            if (focused != null && !focused.isInTouchMode() && !isFocusInNavBar()
                    && tabViews[selectedTab].requestFocus()) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Re-renders the current rows when My List changed while another screen was in front,
     * unless a search is shown. Focus goes to the first card only if it isn't on the nav bar.
     */
    @Override
    public final void onResume() {
        // ContinueWatch.resumed runs on every resume, before the re-render check.
        super.onResume();
        com.lanlano.iboaio.ContinueWatch.resumed(this);
        // currentRows is null until the first render, so nothing happens on a resume before any
        // rows have loaded.
        if (currentRows != null && lastSyncVersion != Initializer.syncVersion
                && !searchActive) {
            // Re-render from the rows already loaded; nothing is refetched.
            renderRows(currentRows, !isFocusInNavBar());
        }
    }
}
