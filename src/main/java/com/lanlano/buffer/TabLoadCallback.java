/*
 * Each request gets its own instance holding its request number. An answer is applied only if that
 * number still equals activity.requestSeq, so a slow answer cannot overwrite a newer tab. On
 * success the rows are cached under the tab's key and rendered; otherwise a status message is
 * shown.
 */
package com.lanlano.buffer;

import com.lanlano.discover.DiscoverActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Answer to a Discover tab load: caches the tab's rows and shows them, unless a newer request started. */
public final class TabLoadCallback implements ResponseCallback {
    public final DiscoverActivity activity;
    public final int request;
    public final int tab;
    public final boolean focusFirstCard;

    public TabLoadCallback(DiscoverActivity activity, int request, int tab, boolean focusFirstCard) {
        this.activity = activity;
        this.request = request;
        this.tab = tab;
        this.focusFirstCard = focusFirstCard;
    }

    @Override
    public void onResponse(JSONObject response, String error) {
        // A mismatch means the user started another load after this one.
        if (activity.isFinishing() || request != activity.requestSeq) return;
        JSONArray rows = response == null ? null : response.optJSONArray("rows");
        if (rows == null) {
            // A null error covers network failures, which get the generic text.
            activity.setStatus(error != null ? error : "Could not load this page", false);
            return;
        }
        activity.tabCache.put(DiscoverActivity.tabKeys[tab], rows);
        activity.setStatus(null, false);
        activity.renderRows(rows, focusFirstCard);
    }
}
