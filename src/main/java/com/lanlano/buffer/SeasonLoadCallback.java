package com.lanlano.buffer;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlano.discover.DetailsActivity;
import com.lanlano.discover.DiscoverActivity;
import com.lanlano.iboaio.CategoryActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Panel answers for lists, picked by kind: 0 a season's episodes on the details screen, 1 a
 * further page of a Discover row, 2 search results, 3 a further page of a category screen.
 * number is the season (0), the row index (1) or the request number (2, 3); name is the season
 * name, the row key or the query.
 */
public final class SeasonLoadCallback implements ResponseCallback {
    public final Activity activity;
    public final int number;
    public final String name;
    public final int kind;

    public SeasonLoadCallback(Activity activity, int number, String name, int kind) {
        this.activity = activity;
        this.number = number;
        this.name = name;
        this.kind = kind;
    }

    @Override
    public void onResponse(JSONObject response, String error) {
        if (activity.isFinishing()) return;
        switch (kind) {
            case 0:
                showEpisodes((DetailsActivity) activity, response, error);
                break;
            case 1: {
                DiscoverActivity d = (DiscoverActivity) activity;
                if (number >= d.rowSections.size()) break;
                RowHolder row = (RowHolder) d.rowSections.get(number);
                // A re-render since the request made new holders; this answer is for an old one.
                if (!name.equals(row.key)) break;
                row.loading = false;
                JSONArray items = response == null ? null : response.optJSONArray("items");
                if (items == null) break;
                row.page = response.optInt("page", row.page + 1);
                row.pages = response.optInt("pages", row.pages);
                for (int i = 0; i < items.length(); i++) d.addPosterCard(row, items.optJSONObject(i));
                d.loadVisiblePosters(d.visibleCenter);
                break;
            }
            case 2: {
                DiscoverActivity d = (DiscoverActivity) activity;
                if (number != d.requestSeq) break;
                JSONArray rows = response == null ? null : response.optJSONArray("rows");
                if (rows == null) {
                    d.setStatus(error != null ? error : "Search failed", false);
                    break;
                }
                d.searchActive = true;
                d.refreshTabStyles();
                d.setStatus(null, false);
                d.renderRows(rows, true);
                if (d.rowSections.isEmpty()) d.setStatus("No results for \u201c" + name.trim() + "\u201d", false);
                break;
            }
            default: {
                CategoryActivity c = (CategoryActivity) activity;
                if (number == c.requestSeq) c.addPage(response);
                break;
            }
        }
    }

    public final void showEpisodes(DetailsActivity a, JSONObject response, String error) {
        // An answer for a season that is no longer selected is dropped.
        if (number != a.selectedSeason) return;
        JSONArray episodes = response == null ? null : response.optJSONArray("episodes");
        if (episodes == null || episodes.length() == 0) {
            a.seasonTitleView.setText(name + "  \u00b7  " + (error != null ? error
                    : episodes == null ? "Could not load episodes" : "No episodes"));
            return;
        }
        a.seasonTitleView.setText(name);
        a.episodesLayout.removeAllViews();
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject ep = episodes.optJSONObject(i);
            if (ep == null) continue;
            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setFocusable(true);
            FrameLayout frame = new FrameLayout(a);
            frame.setBackground(UiHelper.createRoundedBackground(UiHelper.dpToPx(a, 8), 0xFF1C212B));
            frame.setForeground(UiHelper.createFocusOverlay(a));
            frame.setDuplicateParentStateEnabled(true);
            ImageView still = new ImageView(a);
            still.setScaleType(ImageView.ScaleType.CENTER_CROP);
            still.setClipToOutline(true);
            frame.addView(still, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            card.addView(frame, new LinearLayout.LayoutParams(UiHelper.dpToPx(a, 224), UiHelper.dpToPx(a, 126)));
            int episode = ep.optInt("episode", ep.optInt("number", i + 1));
            TextView title = UiHelper.createTextView(a, 15, 0xFFFFFFFF, true);
            title.setText(episode + ".  " + ep.optString("name", "Episode " + episode));
            title.setMaxLines(1);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setPadding(0, UiHelper.dpToPx(a, 8), 0, 0);
            card.addView(title, new LinearLayout.LayoutParams(UiHelper.dpToPx(a, 224),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int runtime = ep.optInt("runtime", 0);
            TextView meta = UiHelper.createTextView(a, 13, 0xFFB4BCC8, false);
            meta.setText((runtime > 0 ? runtime + "m   " : "") + ep.optString("air_date", ""));
            card.addView(meta);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = UiHelper.dpToPx(a, 16);
            a.episodesLayout.addView(card, params);
            UiHelper.loadPoster(still, ep.optString("still", ""));
            card.setOnClickListener(new ItemClickListener(a, ep, 2));
        }
    }
}
