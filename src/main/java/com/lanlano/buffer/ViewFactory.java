package com.lanlano.buffer;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Titled rows of cards for the details and person screens. Its size, text and image helpers are
 * UiHelper's.
 */
public final class ViewFactory {
    private ViewFactory() {
    }

    /** A section with a title over a horizontally scrolling row; the row is handed back in rowHolder[0]. */
    public static LinearLayout createSection(Context context, String title, LinearLayout[] rowHolder) {
        LinearLayout section = new LinearLayout(context);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setClipChildren(false);
        TextView heading = UiHelper.createTextView(context, 19, 0xFFFFFFFF, true);
        heading.setText(title);
        heading.setPadding(0, UiHelper.dpToPx(context, 22), 0, UiHelper.dpToPx(context, 4));
        section.addView(heading);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        // Only the cards take focus, so the first focusable view of a section is its first card.
        scroll.setFocusable(false);
        scroll.setClipToPadding(false);
        scroll.setClipChildren(false);
        scroll.setPadding(UiHelper.dpToPx(context, 10), UiHelper.dpToPx(context, 12),
                UiHelper.dpToPx(context, 40), UiHelper.dpToPx(context, 14));
        LinearLayout row = new LinearLayout(context);
        row.setClipChildren(false);
        scroll.addView(row);
        section.addView(scroll);
        rowHolder[0] = row;
        return section;
    }

    /** A titled row of poster cards; a card opens its title's details. */
    public static LinearLayout buildPosterRow(Activity activity, String title, JSONArray items) {
        LinearLayout[] rowHolder = new LinearLayout[1];
        LinearLayout section = createSection(activity, title, rowHolder);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            rowHolder[0].addView(posterCard(activity, item, section));
        }
        return section;
    }

    /** A focusable poster card (its title shows until the poster loads) with its click and focus listeners. */
    public static FrameLayout posterCard(Activity activity, JSONObject item, android.view.View section) {
        FrameLayout card = new FrameLayout(activity);
        card.setFocusable(true);
        card.setBackground(UiHelper.createRoundedBackground(UiHelper.dpToPx(activity, 8), 0xFF1C212B));
        card.setForeground(UiHelper.createFocusOverlay(activity));
        TextView name = UiHelper.createTextView(activity, 13, 0xFFB4BCC8, false);
        name.setText(item.optString("title"));
        name.setGravity(android.view.Gravity.CENTER);
        int pad = UiHelper.dpToPx(activity, 8);
        name.setPadding(pad, pad, pad, pad);
        card.addView(name, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(poster, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                UiHelper.dpToPx(activity, 116), UiHelper.dpToPx(activity, 174));
        params.rightMargin = UiHelper.dpToPx(activity, 14);
        card.setLayoutParams(params);
        UiHelper.loadPoster(poster, item.optString("poster"));
        card.setOnClickListener(new ItemClickListener(activity, item, 0));
        card.setOnFocusChangeListener(new FocusListener(card, section, 0));
        return card;
    }
}
