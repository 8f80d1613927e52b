/*
 * Shows a full-screen details page for one movie or TV title, passed as JSON in the "item" intent
 * extra. onCreate builds the whole view tree in code, fills it at once from that item through
 * populateDetails, then fetches fuller details asynchronously through a ResultHandler.
 * rebuildActions builds the action row from the imdbId and trailerKey fields and from a resume
 * position saved under imdbId, and onResume rebuilds it for movies. For TV titles, loadSeason
 * fills the episode row one season at a time, and selectedSeason makes a repeated choice only move
 * focus.
 */
package com.lanlano.discover;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlano.buffer.ActionClickListener;
import com.lanlano.buffer.DetailsClickListener;
import com.lanlano.buffer.Initializer;
import com.lanlano.buffer.PlaybackLauncher;
import com.lanlano.buffer.ResultHandler;
import com.lanlano.buffer.SeasonLoadCallback;
import com.lanlano.buffer.UiHelper;
import com.lanlano.iboaio.ContinueWatch;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailsActivity extends Activity {

    public static final int NONE = 0;

    /**
     * Parsed from the intent extra in onCreate; it stays null if parsing fails, and the activity
     * then finishes before any view exists.
     */
    public JSONObject item;
    public TextView titleView, metaView, taglineView, overviewView, castView, statusView;
    public LinearLayout actionsLayout, seasonsLayout, episodesLayout, similarLayout;
    public TextView seasonTitleView;
    public ImageView backdropView;
    public boolean isTvShow;
    /**
     * Starts empty, and while it is empty rebuildActions adds no Trailer button.
     */
    public String trailerKey = "";
    /**
     * Starts empty. Only a value beginning with "tt" allows movie playback and the onResume
     * rebuild, and the value is also the key for the saved resume position.
     */
    public String imdbId = "";
    /**
     * -1 means no season has been loaded yet, so the first loadSeason call with a real season
     * number always fetches.
     */
    public int selectedSeason = -1;

    // Adds the My List toggle, labelled by whether this title is already in the list
    public final void addMyListButton() {
        // Scans the saved list in order and compares keys from Initializer.keyOf; the first match
        // switches the label and ends the loop, and an empty list keeps the not-in-list label.
        JSONArray myList = Initializer.getMyList(this);
        String key = Initializer.keyOf(item);
        String label = "\u2661  My List";
        for (int idx = 0; idx < myList.length(); idx++) {
            if (key.equals(Initializer.keyOf(myList.optJSONObject(idx)))) {
                label = "\u2665  In My List";
                break;
            }
        }
        View button = makeActionButton(label);
        // The listener receives the button itself, and the 0 is passed through as is.
        button.setOnClickListener(new ActionClickListener(this, button, 0));
        actionsLayout.addView(button);
    }

    /**
     * Builds a focusable, centered text button with the focus background and a 14 dp right margin
     * that spaces buttons in the row; callers add it to a layout and attach listeners.
     */
    public final TextView makeActionButton(String label) {
        TextView button = UiHelper.createTextView(this, 17, 0xFFFFFFFF, true);
        button.setText(label);
        button.setGravity(Gravity.CENTER);
        button.setPadding(UiHelper.dpToPx(this, 24), UiHelper.dpToPx(this, 11), UiHelper.dpToPx(this, 24), UiHelper.dpToPx(this, 11));
        button.setBackground(UiHelper.createFocusBackground(this));
        button.setFocusable(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = UiHelper.dpToPx(this, 14);
        button.setLayoutParams(params);
        return button;
    }

    public final void populateDetails(JSONObject details) {
        titleView.setText(details.optString("title"));
        StringBuilder meta = new StringBuilder(UiHelper.formatMetadata(details));
        // Runtime is appended as hours and minutes only when it is positive: 135 gives "2h 15m",
        // and 45 gives "45m" with no hour part.
        int runtime = details.optInt("runtime", 0);
        if (runtime > 0) {
            meta.append("   ");
            int hours = runtime / 60;
            meta.append(hours > 0 ? hours + "h " : "");
            meta.append(runtime % 60);
            meta.append("m");
        }
        String genres = details.optString("genres", "");
        if (!genres.isEmpty()) {
            meta.append("   ");
            meta.append(genres);
        }
        metaView.setText(meta);
        taglineView.setText(details.optString("tagline", ""));
        // The tagline row is collapsed when empty, so it leaves no gap.
        taglineView.setVisibility(details.optString("tagline", "").isEmpty() ? View.GONE : View.VISIBLE);
        overviewView.setText(details.optString("overview"));
        String cast = details.optString("cast", "");
        // The cast text gets its prefix only when it is present; otherwise the view is cleared.
        castView.setText(cast.isEmpty() ? "" : "Cast: ".concat(cast));
        String backdrop = details.optString("backdrop", "");
        // An empty backdrop leaves the current image in place, and the load is also skipped when
        // the view's tag already equals this backdrop string.
        if (!backdrop.isEmpty() && !backdrop.equals(backdropView.getTag())) {
            UiHelper.loadPoster(backdropView, backdrop);
        }
    }

    // Load the episodes of one season; selecting the current season again just focuses its first episode
    public final void loadSeason(int season, String seasonName) {
        // Choosing the season already shown only focuses its first episode, if there is one, and
        // does no fetch.
        if (season == selectedSeason) {
            if (episodesLayout.getChildCount() > 0) {
                episodesLayout.getChildAt(0).requestFocus();
            }
            return;
        }
        selectedSeason = season;
        // The header shows a loading marker, and the old episodes are cleared before the request,
        // so the previous season's cards are gone while it runs.
        seasonTitleView.setText(seasonName + "  \u00b7  loading\u2026");
        episodesLayout.removeAllViews();
        // A new callback is built for each request and is given the season number and name.
        UiHelper.fetchAsync("discover.php?action=season&id=" + item.optInt("id") + "&season=" + season,
                new SeasonLoadCallback(this, season, seasonName, 0));
    }

    public final void playMovie(boolean resume) {
        // Without an id that starts with "tt", the status line explains why and nothing is
        // launched.
        if (!imdbId.startsWith("tt")) {
            statusView.setText("This title has no IMDb id, so no sources can be found.");
            return;
        }
        // The static resumeImdbId is set to this id for a resume, or cleared to null for a fresh
        // start, before the player is launched.
        PlayerActivity.resumeImdbId = resume ? imdbId : null;
        // Season and episode are passed as 0 for a movie.
        PlaybackLauncher.play(this, item.optString("title"), "movie", imdbId, 0, 0, titleView.getText().toString());
    }

    // Rebuild the action row: Play/Resume, Play from start, Trailer and My List
    public final void rebuildActions() {
        actionsLayout.removeAllViews();
        String key = imdbId;
        String pendingResume = PlayerActivity.resumeImdbId;
        // The saved position is read from the "discover_resume" preferences under imdbId, and is 0
        // when absent. Only a value above 30000 offers Resume, with the time formatted by
        // PlayerActivity.formatTime, plus a Play from start button.
        long position = getSharedPreferences("discover_resume", MODE_PRIVATE).getLong(key, 0L);
        boolean canResume = position > 30000L;
        View play = makeActionButton(canResume ? "\u25b6  Resume ".concat(PlayerActivity.formatTime(position)) : "\u25b6  Play");
        // The codes 0, 1 and 2 given to DetailsClickListener tell the play, restart and trailer
        // buttons apart.
        play.setOnClickListener(new DetailsClickListener(this, 0));
        actionsLayout.addView(play);
        if (canResume) {
            View restart = makeActionButton("\u21ba  Play from start");
            restart.setOnClickListener(new DetailsClickListener(this, 1));
            actionsLayout.addView(restart);
        }
        if (!trailerKey.isEmpty()) {
            View trailer = makeActionButton("\u25b6  Trailer");
            trailer.setOnClickListener(new DetailsClickListener(this, 2));
            actionsLayout.addView(trailer);
        }
        addMyListButton();
        // Focus goes to the new first button; onResume may clear it again.
        play.requestFocus();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContinueWatch.details(this);
        // The no-title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A missing or malformed extra ends the activity immediately, and every view field stays
        // null; onResume checks for this through actionsLayout.
        try { item = new JSONObject(getIntent().getStringExtra("item")); }
        catch (Exception e) { finish(); return; }
        // Only the type "tv" counts as a show; anything else, including a missing type, is treated
        // as a movie.
        isTvShow = "tv".equals(item.optString("type"));
        // The text widths below are fractions of the screen width; for example, the title gets
        // 70%, which is 1344 px on a 1920 px wide screen.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Root: full-screen backdrop image + dark overlay + scrollable content on top
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0D1015);

        backdropView = new ImageView(this);
        backdropView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The backdrop is drawn at 45% opacity over the dark root color. FrameLayout draws
        // children in the order they are added, so the scrim covers the backdrop and the scrolling
        // content sits above both.
        backdropView.setAlpha(0.45f);
        root.addView(backdropView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // dark left-to-right gradient over the backdrop
        View scrim = new View(this);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ 0xF20D1015, 0x660D1015 }));
        root.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        final LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(UiHelper.dpToPx(this, 56), UiHelper.dpToPx(this, 40), UiHelper.dpToPx(this, 56), UiHelper.dpToPx(this, 40));
        scroll.addView(col);
        root.addView(scroll);

        // Title
        titleView = UiHelper.createTextView(this, 34, 0xFFFFFFFF, true);
        col.addView(titleView, new LinearLayout.LayoutParams((int) (screenWidth * 0.70f), ViewGroup.LayoutParams.WRAP_CONTENT));

        metaView = UiHelper.createTextView(this, 16, 0xFFB4BCC8, false); metaView.setPadding(0, UiHelper.dpToPx(this, 6), 0, 0); col.addView(metaView);
        taglineView = UiHelper.createTextView(this, 16, 0xFFE8C468, false); taglineView.setPadding(0, UiHelper.dpToPx(this, 10), 0, 0); col.addView(taglineView);
        overviewView = UiHelper.createTextView(this, 16, 0xFFDDE2E8, false); overviewView.setMaxLines(5); overviewView.setEllipsize(android.text.TextUtils.TruncateAt.END); overviewView.setLineSpacing(0, 1.2f);
        overviewView.setPadding(0, UiHelper.dpToPx(this, 10), 0, 0);
        col.addView(overviewView, new LinearLayout.LayoutParams((int) (screenWidth * 0.55f), ViewGroup.LayoutParams.WRAP_CONTENT));

        castView = UiHelper.createTextView(this, 14, 0xFFB4BCC8, false); castView.setPadding(0, UiHelper.dpToPx(this, 10), 0, 0);
        col.addView(castView, new LinearLayout.LayoutParams((int) (screenWidth * 0.55f), ViewGroup.LayoutParams.WRAP_CONTENT));

        // Action buttons row; rebuilt in rebuildActions
        actionsLayout = new LinearLayout(this); actionsLayout.setPadding(0, UiHelper.dpToPx(this, 22), 0, 0); col.addView(actionsLayout);

        // Season selector row (TV only)
        HorizontalScrollView seasScroll = new HorizontalScrollView(this); seasScroll.setHorizontalScrollBarEnabled(false);
        seasonsLayout = new LinearLayout(this); seasScroll.addView(seasonsLayout); seasScroll.setPadding(0, UiHelper.dpToPx(this, 22), 0, 0);
        col.addView(seasScroll);

        seasonTitleView = UiHelper.createTextView(this, 18, 0xFFFFFFFF, true); seasonTitleView.setPadding(0, UiHelper.dpToPx(this, 16), 0, UiHelper.dpToPx(this, 6)); col.addView(seasonTitleView);
        HorizontalScrollView epScroll = new HorizontalScrollView(this); epScroll.setHorizontalScrollBarEnabled(false); epScroll.setClipToPadding(false); epScroll.setPadding(UiHelper.dpToPx(this, 10), UiHelper.dpToPx(this, 12), UiHelper.dpToPx(this, 40), UiHelper.dpToPx(this, 16));
        // Clipping is turned off on the episode row and its parents, and clip-to-padding is off on
        // its scroller, so episode cards can draw past their own bounds and into the padding.
        col.setClipChildren(false); episodesLayout = new LinearLayout(this); episodesLayout.setClipChildren(false); epScroll.setClipChildren(false); epScroll.addView(episodesLayout);
        col.addView(epScroll);
        // For movies the season and episode rows are hidden but still created, so those fields are
        // never null after this point.
        if (!isTvShow) { seasScroll.setVisibility(View.GONE); seasonTitleView.setVisibility(View.GONE); epScroll.setVisibility(View.GONE); }

        statusView = UiHelper.createTextView(this, 16, 0xFFB4BCC8, false); statusView.setPadding(0, UiHelper.dpToPx(this, 16), 0, 0); col.addView(statusView);

        similarLayout = new LinearLayout(this); similarLayout.setOrientation(LinearLayout.VERTICAL); similarLayout.setClipChildren(false); col.addView(similarLayout);

        setContentView(root);
        // The passed item's own fields fill the page before the details request returns.
        populateDetails(item); // show text instantly, full details follow async

        // Fetch the full details
        statusView.setText("Loading…");
        // The item's id and type choose the request, and the 7 is passed to ResultHandler as is.
        UiHelper.fetchAsync("discover.php?action=details&type=" + (isTvShow ? "tv" : "movie") + "&id=" + item.optInt("id"), new ResultHandler(7, this));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // rebuild so the Resume button reflects any progress saved during playback
        if (isTvShow || !imdbId.startsWith("tt") || actionsLayout == null || actionsLayout.getChildCount() == 0) return;
        // Nothing is rebuilt for TV shows, for titles without a "tt" id, or when onCreate exited
        // early or built no buttons. The focus state is read before the rebuild because
        // rebuildActions requests focus on the new Play button.
        boolean playHadFocus = actionsLayout.getChildAt(0).hasFocus();
        rebuildActions();
        // If Play did not have focus before, the focus that the rebuild gave it is cleared again.
        if (!playHadFocus) actionsLayout.getChildAt(0).clearFocus();
    }

}
