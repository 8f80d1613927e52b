/*
 * Builds a full-screen person page in code: a gradient background behind a scrolling column with a
 * header (photo beside name, subtitle and biography), a details line, and an empty credits
 * container. onCreate shows the intent's name and "Loading…", then fetches discover.php with
 * action=person and the intent's id, and hands the result to a ResultHandler. Two static helpers
 * format an ISO date for display and find the first focusable view in a tree.
 */
package com.lanlano.discover;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanlano.buffer.ResultHandler;
import com.lanlano.buffer.UiHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Person screen: photo, name and biography, with a container below for content
 * filled in once the person request returns.
 */
public class PersonActivity extends Activity {
    /**
     * Only nameView and detailsView get text in onCreate; the photo, subtitle, biography and
     * creditsContainer start empty.
     */
    public ImageView photoView;
    public TextView nameView;
    public TextView subtitleView;
    public TextView biographyView;
    public TextView detailsView;
    public LinearLayout creditsContainer;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                               WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Used only to size the biography at 60% of the screen width.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0D1015);

        // Background: diagonal gradient from the top-left corner
        View radialFade = new View(this);
        // Top-left to bottom-right: the lighter colour sits in the top-left corner and the page
        // colour fills the rest.
        radialFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {0xFF1A2233, 0xFF0D1015, 0xFF0D1015}));
        root.addView(radialFade, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Scrollable area allows the user to view long bios or many dynamic credits
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setClipChildren(false);
        content.setPadding(UiHelper.dpToPx(this, 56), UiHelper.dpToPx(this, 40),
                           UiHelper.dpToPx(this, 56), UiHelper.dpToPx(this, 40));
        scroll.addView(content);
        root.addView(scroll);

        // Header row
        LinearLayout header = new LinearLayout(this);
        content.addView(header);

        photoView = new ImageView(this);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photoView.setBackground(UiHelper.createRoundedBackground(UiHelper.dpToPx(this, 12), 0xFF1C212B));
        photoView.setClipToOutline(true);
        // A 170x255 dp photo; setClipToOutline clips the image to the outline of its background
        // drawable.
        header.addView(photoView, new LinearLayout.LayoutParams(
                UiHelper.dpToPx(this, 170), UiHelper.dpToPx(this, 255)));

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(UiHelper.dpToPx(this, 32), UiHelper.dpToPx(this, 4), 0, 0);
        // Zero width with weight 1 gives the text column all header width left after the photo.
        header.addView(text, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        nameView = UiHelper.createTextView(this, 34, 0xFFFFFFFF, true);
        text.addView(nameView);
        subtitleView = UiHelper.createTextView(this, 16, 0xFFB4BCC8, false);
        subtitleView.setPadding(0, UiHelper.dpToPx(this, 6), 0, 0);
        text.addView(subtitleView);

        biographyView = UiHelper.createTextView(this, 16, 0xFFDDE2E8, false);
        // A long biography is cut to seven lines and ends with an ellipsis.
        biographyView.setMaxLines(7);
        biographyView.setEllipsize(TextUtils.TruncateAt.END);
        biographyView.setLineSpacing(0, 1.2f);
        biographyView.setPadding(0, UiHelper.dpToPx(this, 14), 0, 0);
        text.addView(biographyView, new LinearLayout.LayoutParams(
                (int) (screenWidth * 0.60f), ViewGroup.LayoutParams.WRAP_CONTENT));

        detailsView = UiHelper.createTextView(this, 16, 0xFFB4BCC8, false);
        detailsView.setPadding(0, UiHelper.dpToPx(this, 16), 0, 0);
        content.addView(detailsView);

        // Empty container for dynamic content
        creditsContainer = new LinearLayout(this);
        creditsContainer.setOrientation(LinearLayout.VERTICAL);
        creditsContainer.setClipChildren(false);
        content.addView(creditsContainer);

        setContentView(root);

        // Show the passed name while the details load
        nameView.setText(getIntent().getStringExtra("name"));
        detailsView.setText("Loading…");

        // Fetch the person's details; the callback fills the views
        UiHelper.fetchAsync("discover.php?action=person&id=" + getIntent().getIntExtra("id", 0),
            new ResultHandler(19, this));
    }

    public static final int DEFAULT_ARRAY_RECYCLING = 0;

    /**
     * Parses yyyy-MM-dd in the US locale and formats it as a long date in the device's default
     * locale. Text after a valid date prefix is ignored by parse. Any failure, including null or
     * text like "unknown", returns the input unchanged.
     */
    public static String formatDate(String isoDate) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(isoDate);
            return DateFormat.getDateInstance(DateFormat.LONG).format(date);
        } catch (Exception ignored) {}
        return isoDate;
    }
    
    /**
     * Depth-first and pre-order: returns the view itself if focusable, otherwise the first
     * focusable descendant in child order, or null if there is none. Visibility is not checked.
     */
    public static View findFocusable(View view) {
        if (view.isFocusable()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = findFocusable(group.getChildAt(i));
                if (child != null) return child;
            }
        }
        return null;
    }
}
