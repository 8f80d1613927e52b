/*
 * Serves names to a list view from two lists: the caller's names in mAll and the visible rows in
 * mShown. A search goes through getFilter, which builds a new list from mAll on the filter's
 * worker thread. publishResults then swaps that list into mShown and notifies the view. getCount,
 * getItem and getView all read mShown, so they always describe the same rows. Rows are plain text
 * views built in code, and a recycled one is reused when it is handed back.
 */
package com;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.lanlano.buffer.Dimens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// The picker's list: row 0 ("Disconnect VPN") always stays, the server rows are narrowed by the
// search text (case-insensitive, anywhere in the name). Each row is a focusable text view whose
// click goes to the picker.
public class GlassVpnAdapter extends ArrayAdapter<String> {
    /**
     * Copied once in the constructor and never changed afterwards; its index 0 is the row kept
     * through every search.
     */
    final List<String> mAll;
    /**
     * Starts as the very same list as mAll; publishResults replaces it with a fresh list, so mAll
     * is never edited through it.
     */
    List<String> mShown;
    final View.OnClickListener mClick;
    Filter mFilter;

    public GlassVpnAdapter(Context c, List names, View.OnClickListener click) {
        super(c, android.R.layout.simple_list_item_1);
        mAll = new ArrayList<String>(names);
        mShown = mAll;
        mClick = click;
    }

    @Override
    public int getCount() {
        return mShown.size();
    }

    @Override
    public String getItem(int position) {
        return mShown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the filtered position, so a name's id changes from one search to the next.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView t = convertView instanceof TextView ? (TextView) convertView : row(parent.getContext());
        t.setText(getItem(position));
        return t;
    }

    TextView row(Context c) {
        TextView t = new TextView(c);
        // Paddings are cut to whole pixels: at a density of 1.5, 16 dp gives 24 px sideways and 12
        // dp gives 18 px top and bottom.
        int h = (int) Dimens.dp(c, 16f), v = (int) Dimens.dp(c, 12f);
        t.setPadding(h, v, h, v);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(18);
        t.setFocusable(true);
        t.setClickable(true);
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xFF16A34A);
        focused.setCornerRadius(Dimens.dp(c, 8f));
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_focused}, focused);
        sld.addState(new int[]{android.R.attr.state_pressed}, focused);
        t.setBackground(sld);
        t.setOnClickListener(mClick);
        return t;
    }

    @Override
    public Filter getFilter() {
        // One filter, so a later search always wins over an earlier one still running.
        if (mFilter == null) mFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence q) {
                // A null or blank query becomes "", which keeps every row; " DE " becomes "de" and
                // would match "Germany De".
                String s = q == null ? "" : q.toString().trim().toLowerCase(Locale.ROOT);
                List<String> out = new ArrayList<String>();
                for (int i = 0; i < mAll.size(); i++) {
                    String n = mAll.get(i);
                    // Example with names [Disconnect VPN, Berlin, Madrid] and query "xyz": only
                    // index 0 survives, so the result holds one row, never zero while mAll has
                    // any.
                    if (i == 0 || s.isEmpty() || n.toLowerCase(Locale.ROOT).contains(s)) out.add(n);
                }
                FilterResults r = new FilterResults();
                r.values = out;
                r.count = out.size();
                return r;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence q, FilterResults r) {
                mShown = (List<String>) r.values;
                notifyDataSetChanged();
            }
        };
        return mFilter;
    }
}
