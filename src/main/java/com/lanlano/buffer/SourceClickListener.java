/*
 * Finds another source for the title shown on the host page. A click reads the title and year from
 * the page's model object or its text views, searches the Discover API, and opens DetailsActivity
 * with the best-matching result. The title and year fields are written in onClick and read in
 * onResponse, so an answer is scored against the most recent click.
 */
package com.lanlano.buffer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.lanlano.discover.DetailsActivity;
import com.lanlano.iboaio.MoreSources;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The More Sources button of the host's movie (kind 3) or series (kind 2) page: looks the page's
 * title up in Discover and opens its details screen, where the title's sources are offered.
 */
public final class SourceClickListener implements View.OnClickListener, ResponseCallback {
    public final Activity activity;
    /**
     * Kind 3 searches for movies; any other value is matched against "tv" results.
     */
    public final int kind;
    public String title = "", year = "";

    public SourceClickListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override public void onClick(View v) {
        Object model = MoreSources.findFieldOfType(activity, kind == 3 ? "MovieModel" : "SeriesModel");
        // The candidates are tried in order: the model's name field, its title field, then the
        // text of the txt_name view.
        String raw = MoreSources.firstNonEmpty(MoreSources.getFieldString(model, "name"),
                MoreSources.getFieldString(model, "title"), MoreSources.getViewText(activity, "txt_name"));
        // The raw title is the last year candidate, so a year written inside the title can still
        // be found. The year is taken from raw before cleanTitle changes it.
        year = MoreSources.extractYear(MoreSources.firstNonEmpty(MoreSources.getFieldString(model, "year"),
                MoreSources.getFieldString(model, "releaseDate"), MoreSources.getFieldString(model, "release_date"),
                MoreSources.getViewText(activity, "txt_year"), raw));
        title = MoreSources.cleanTitle(raw);
        if (title.isEmpty()) {
            Toast.makeText(activity, "No title to look up on this page", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(activity, "Looking for other sources of " + title + "\u2026", Toast.LENGTH_SHORT).show();
        // The answer comes back through onResponse on the main thread.
        UiHelper.fetchAsync("discover.php?action=search&q=" + UiHelper.urlEncode(title), this);
    }

    /** Picks the search result of the page's type whose title (and year, when both have one) fits best. */
    @Override public void onResponse(JSONObject response, String error) {
        // Ignores answers that arrive after the activity started finishing.
        if (activity.isFinishing()) return;
        String type = kind == 3 ? "movie" : "tv";
        String want = norm(title);
        JSONObject best = null;
        int bestScore = 0;
        JSONArray rows = response == null ? null : response.optJSONArray("rows");
        // Items of the other type are skipped, and an item with no type counts as a movie. Every
        // remaining item scores 1, an equal normalised title scores 2, and an equal title plus an
        // equal year scores 3. The strict > keeps the first item at the top score. Searching
        // "Dune" with year 2021 picks "Dune" 2021 (3) over "Dune" 1984 (2) and "Dune: Part Two"
        // (1).
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            JSONArray items = row == null ? null : row.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject it = items.optJSONObject(j);
                if (it == null || !type.equals(it.optString("type", "movie"))) continue;
                String itYear = MoreSources.extractYear(MoreSources.firstNonEmpty(it.optString("year"),
                        it.optString("release_date"), it.optString("first_air_date")));
                int score = norm(MoreSources.cleanTitle(it.optString("title"))).equals(want) ? 2 : 1;
                if (score == 2 && !year.isEmpty() && year.equals(itYear)) score = 3;
                if (score > bestScore) { best = it; bestScore = score; }
            }
        }
        // best is null only when no result of the page's type came back. The server or network
        // error is shown if there is one.
        if (best == null) {
            Toast.makeText(activity, error != null ? error : "No other sources found for " + title,
                    Toast.LENGTH_LONG).show();
            return;
        }
        activity.startActivity(new Intent(activity, DetailsActivity.class).putExtra("item", best.toString()));
    }

    /**
     * Lower-cases with the root locale, turns each run of non-letters and non-digits into one
     * space, then trims: "Spider-Man: Homecoming" becomes "spider man homecoming".
     */
    static String norm(String s) {
        return s.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }
}
