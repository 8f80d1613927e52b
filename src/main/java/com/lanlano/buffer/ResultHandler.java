/*
 * Routes several unrelated callbacks through one class, where kind picks the branch and target is
 * the object that branch acts on. accept either queues a timed cue entry or hands the chunk to an
 * accumulator. onResponse turns a JSON reply into views on a details screen (kind 7) or a person
 * screen (every other kind). configure applies the target to a node or visitor. The callers choose
 * kind and target together, through the constructors, and the object holds no other state.
 */
package com.lanlano.buffer;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlano.discover.DetailsActivity;
import com.lanlano.discover.PersonActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object serves several callback interfaces. The kind selects the branch in accept,
 * onResponse and configure, and target is cast to whatever type that branch expects, so a
 * mismatched pair fails with ClassCastException only when the callback runs.
 */
public final class ResultHandler implements TimeScaler, Acceptor, ResponseCallback, Matcher, Transformer, ItemBuilder, Configurer {
    // Selects which behaviour the shared callbacks perform.
    public final int kind;
    /**
     * Set once by a constructor; each method casts it to a type that depends on kind and on which
     * interface is called, so one instance is only ever valid for its own branch.
     */
    public final Object target;

    /**
     * The pair must match a branch: for example, kind 7 needs a DetailsActivity for onResponse,
     * and kind 21 needs an EntryQueue for accept.
     */
    public ResultHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }


    /**
     * Returns the value unchanged after casting it to Sample; the getClass call on target serves
     * only to throw NullPointerException when target is null.
     */
    @Override
    public Object transform(Object value) {
        Sample sample = (Sample) value;
        ((Owner) this.target).getClass();
        return sample;
    }


    @Override
    public long scaleClamp(long timeUs) {
        // With a timescale of 90000 and timeUs of 2,000,000, the product over 1,000,000 gives
        // sample 180000 before the result is bounded by 0 and sampleCount minus one; multiplying
        // first keeps sub-second precision.
        SampleIndex index = (SampleIndex) this.target;
        // Converts microseconds to a sample position inside the valid range.
        return BufferUtil.clamp(timeUs * index.timescale / 1000000L, 0L, index.sampleCount - 1L);
    }


    /**
     * Kind 21 builds a cue entry from the chunk's time, payload and flags; any other kind just
     * hands the chunk to an Accumulator.
     */
    @Override
    public void accept(Object value) {
        Chunk chunk = (Chunk) value;
        switch (kind) {
            case 21: {
                EntryQueue queue = (EntryQueue) this.target;
                // Throws NullPointerException before any entry is built if the queue is null.
                queue.getClass();
                Entry entry = new Entry(chunk.timeUs, Cues.create(chunk.payload, chunk.flags));
                queue.entries.add(entry);
                // The entry is always kept in the list; it is emitted immediately only when
                // pendingUs holds that marker value or the chunk is at or after it.
                long pendingUs = queue.pendingUs;
                if (pendingUs == -9223372036854775807L || chunk.timeUs >= pendingUs) {
                    queue.emit(entry);
                }
                break;
            }
            default: {
                ((Accumulator) this.target).add(chunk);
                break;
            }
        }
    }


    /**
     * Returns 1 or 0 rather than a boolean; a candidate matches when its name equals the query
     * text or the query's display name and it accepts the query with false.
     */
    @Override
    public int matches(Object value) {
        Candidate candidate = (Candidate) value;
        // Forces a NullPointerException for a null candidate before the query is read.
        candidate.getClass();
        Query query = (Query) this.target;
        String text = query.text;
        String name = candidate.name;
        // accepts is only called once a name has matched, because of short-circuit evaluation; a
        // null candidate name throws here.
        if ((name.equals(text) || name.equals(Names.displayName(query))) && candidate.accepts(query, false)) {
            return 1;
        }
        return 0;
    }


    @Override
    public void onResponse(JSONObject response, String error) {
        switch (this.kind) {
            // Fills the details screen from the "item" object and then builds season buttons, cast
            // cards and poster rows beneath it.
            case 7: {
                DetailsActivity activity = (DetailsActivity) target;
                // A reply that arrives after the screen has started closing changes nothing.
                if (activity.isFinishing()) break;
                // A null response and a reply without "item" are handled alike: the error text is
                // shown if there is one, otherwise a fixed message.
                JSONObject item = response == null ? null : response.optJSONObject("item");
                if (item == null) {
                    activity.statusView.setText(error != null ? error : "Could not load details");
                    break;
                }
                // Clears any earlier status before the fields are filled, so a later "no episodes"
                // message is the only text left.
                activity.statusView.setText("");
                activity.populateDetails(item);
                activity.imdbId = item.optString("imdb", "");
                activity.trailerKey = item.optString("trailer", "");
                // Shows get a trailer button, a list button and season buttons rebuilt here;
                // anything else delegates its buttons to rebuildActions.
                if (activity.isTvShow) {
                    // Cleared first so that a repeated response does not stack duplicate buttons.
                    activity.actionsLayout.removeAllViews();
                    if (!activity.trailerKey.isEmpty()) {
                        View trailerButton = activity.makeActionButton("\u25b6  Trailer");
                        trailerButton.setOnClickListener(new DetailsClickListener(activity, 2));
                        activity.actionsLayout.addView(trailerButton);
                    }
                    activity.addMyListButton();
                    LinearLayout actions = activity.actionsLayout;
                    // The row is hidden only when neither a trailer nor a list button was added.
                    actions.setVisibility(actions.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                    JSONArray seasons = item.optJSONArray("seasons");
                    activity.seasonsLayout.removeAllViews();
                    if (seasons != null && seasons.length() != 0) {
                        // Tracks the first season that is a real object, so focus lands there even
                        // if earlier entries are skipped as null.
                        View firstButton = null;
                        for (int i = 0; i < seasons.length(); i++) {
                            JSONObject season = seasons.optJSONObject(i);
                            if (season == null) continue;
                            // A season without a name falls back to its number, so {"number":2} is
                            // labelled "Season 2" and a season with neither key is labelled
                            // "Season 0".
                            View seasonButton = activity.makeActionButton(
                                    season.optString("name", "Season " + season.optInt("number")));
                            seasonButton.setOnClickListener(new ActionClickListener(activity, season, 1));
                            activity.seasonsLayout.addView(seasonButton);
                            if (firstButton == null) {
                                firstButton = seasonButton;
                            }
                        }
                        if (firstButton != null) {
                            firstButton.requestFocus();
                        }
                        // Always loads entry 0; if that entry is not an object, nothing is loaded
                        // even though later season buttons exist.
                        JSONObject firstSeason = seasons.optJSONObject(0);
                        if (firstSeason != null) {
                            activity.loadSeason(firstSeason.optInt("number"), firstSeason.optString("name"));
                        }
                    } else {
                        activity.statusView.setText("No episodes listed for this show.");
                    }
                } else {
                    // The similar area below is still rebuilt for both branches.
                    activity.rebuildActions();
                }
                // Cleared once here; the cast section and then each poster row are appended to it
                // in order.
                activity.similarLayout.removeAllViews();
                JSONArray cast = item.optJSONArray("castlist");
                if (cast != null && cast.length() > 0) {
                    // The separate cast view is hidden only when a non-empty cast list replaces it
                    // with cards.
                    activity.castView.setVisibility(View.GONE);
                    ViewGroup container = activity.similarLayout;
                    // createSection hands back the row that the cards go into.
                    LinearLayout[] rowHolder = new LinearLayout[1];
                    LinearLayout section = ViewFactory.createSection(activity, "Cast", rowHolder);
                    for (int i = 0; i < cast.length(); i++) {
                        JSONObject member = cast.optJSONObject(i);
                        if (member == null) continue;
                        LinearLayout card = new LinearLayout(activity);
                        card.setOrientation(LinearLayout.VERTICAL);
                        card.setGravity(Gravity.CENTER_HORIZONTAL);
                        card.setFocusable(true);
                        card.setClipChildren(false);
                        FrameLayout frame = new FrameLayout(activity);
                        // The focused state is added before the empty state because a
                        // StateListDrawable uses the first state that matches, and the empty set
                        // matches every state.
                        StateListDrawable ring = new StateListDrawable();
                        GradientDrawable focused = new GradientDrawable();
                        focused.setShape(GradientDrawable.OVAL);
                        focused.setColor(0xFF1C212B);
                        focused.setStroke(UiHelper.dpToPx(activity, 3.0f), Color.WHITE);
                        GradientDrawable normal = new GradientDrawable();
                        normal.setShape(GradientDrawable.OVAL);
                        normal.setColor(0xFF1C212B);
                        ring.addState(new int[]{android.R.attr.state_focused}, focused);
                        ring.addState(new int[0], normal);
                        frame.setBackground(ring);
                        // Lets the frame take the card's focused state, so the white 3dp ring
                        // appears when the card itself has focus.
                        frame.setDuplicateParentStateEnabled(true);
                        int padding = UiHelper.dpToPx(activity, 4.0f);
                        frame.setPadding(padding, padding, padding, padding);
                        ImageView photo = new ImageView(activity);
                        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        GradientDrawable photoBackground = new GradientDrawable();
                        photoBackground.setShape(GradientDrawable.OVAL);
                        photoBackground.setColor(0xFF2A303B);
                        photo.setBackground(photoBackground);
                        // With the oval background as its outline, clipping makes a square photo
                        // show as a circle.
                        photo.setClipToOutline(true);
                        frame.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        if (member.optString("photo").isEmpty()) {
                            // Without a photo, show the first letter of the name.
                            TextView initialView = UiHelper.createTextView(activity, 26.0f, 0xFFB4BCC8, true);
                            // A name that is blank after trimming, or missing, still shows "?".
                            String initial = "?";
                            String memberName = member.optString("name", "?").trim();
                            if (!memberName.isEmpty()) {
                                initial = memberName.substring(0, 1);
                            }
                            initialView.setText(initial);
                            initialView.setGravity(Gravity.CENTER);
                            frame.addView(initialView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                        // The photo circle is 104dp square, while the name and role below are
                        // 124dp wide and capped at two lines with an ellipsis.
                        card.addView(frame, new LinearLayout.LayoutParams(UiHelper.dpToPx(activity, 104.0f),
                                UiHelper.dpToPx(activity, 104.0f)));
                        TextView nameView = UiHelper.createTextView(activity, 14.0f, Color.WHITE, true);
                        nameView.setText(member.optString("name"));
                        nameView.setGravity(Gravity.CENTER_HORIZONTAL);
                        nameView.setMaxLines(2);
                        nameView.setEllipsize(TextUtils.TruncateAt.END);
                        nameView.setPadding(0, UiHelper.dpToPx(activity, 8.0f), 0, 0);
                        card.addView(nameView, new LinearLayout.LayoutParams(UiHelper.dpToPx(activity, 124.0f), ViewGroup.LayoutParams.WRAP_CONTENT));
                        TextView roleView = UiHelper.createTextView(activity, 12.0f, 0xFFB4BCC8, false);
                        roleView.setText(member.optString("role"));
                        roleView.setGravity(Gravity.CENTER_HORIZONTAL);
                        roleView.setMaxLines(2);
                        roleView.setEllipsize(TextUtils.TruncateAt.END);
                        card.addView(roleView, new LinearLayout.LayoutParams(UiHelper.dpToPx(activity, 124.0f), ViewGroup.LayoutParams.WRAP_CONTENT));
                        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        cardParams.rightMargin = UiHelper.dpToPx(activity, 10.0f);
                        // Cards go into the row returned through rowHolder, not into the section
                        // itself.
                        rowHolder[0].addView(card, cardParams);
                        UiHelper.loadPoster(photo, member.optString("photo"));
                        // Focus changes are reported with the frame and section, and a click
                        // receives the member's JSON object.
                        card.setOnFocusChangeListener(new FocusListener(frame, section, 1));
                        card.setOnClickListener(new ItemClickListener(activity, member, 1));
                    }
                    // The section is attached only after every card is built, so it is skipped
                    // entirely when cast is missing or empty.
                    container.addView(section);
                }
                JSONArray rows = item.optJSONArray("rows");
                // The null check sits in the loop condition, so a missing "rows" array simply adds
                // nothing; rows with a missing or empty "items" array are skipped.
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    if (row != null && row.optJSONArray("items") != null
                            && row.optJSONArray("items").length() != 0) {
                        activity.similarLayout.addView(ViewFactory.buildPosterRow(activity, row.optString("title"),
                                row.optJSONArray("items")));
                    }
                }
                break;
            }
            default: {
                // Every kind other than 7 fills the person screen from the "person" object and the
                // same error rules as above.
                PersonActivity activity = (PersonActivity) target;
                if (activity.isFinishing()) break;
                JSONObject person = response == null ? null : response.optJSONObject("person");
                if (person == null) {
                    activity.detailsView.setText(error != null ? error : "Could not load this person");
                    break;
                }
                activity.detailsView.setText("");
                activity.nameView.setText(person.optString("name"));
                StringBuilder subtitle = new StringBuilder();
                // A department such as "Directing" becomes "Known for directing"; lowercasing uses
                // Locale.US so the text does not change with the device language.
                String department = person.optString("dept", "");
                if (!department.isEmpty()) {
                    subtitle.append("Known for ");
                    subtitle.append(department.equals("Acting") ? "acting" : department.toLowerCase(Locale.US));
                }
                String born = person.optString("born", "");
                String died = person.optString("died", "");
                String place = person.optString("place", "");
                if (!born.isEmpty()) {
                    // The middle-dot separator is added only when text already precedes it, so a
                    // bare birth date starts the line.
                    subtitle.append(subtitle.length() > 0 ? "   \u00b7   " : "");
                    subtitle.append("Born ");
                    subtitle.append(PersonActivity.formatDate(born));
                    if (died.isEmpty()) {
                        try {
                            Calendar now = Calendar.getInstance();
                            // The birth date must start with a four-digit year and parse as
                            // yyyy-MM-dd. On any failure the catch drops only the age and keeps
                            // the date. With a birthday on 20 July, checking on 10 April forty
                            // years later gives 39.
                            int age = now.get(Calendar.YEAR) - Integer.parseInt(born.substring(0, 4));
                            Calendar birthday = Calendar.getInstance();
                            // A date that does not match yyyy-MM-dd throws ParseException here,
                            // which the empty catch absorbs before anything is appended.
                            birthday.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(born));
                            // One year less while this year's birthday is still ahead.
                            int years = now.get(Calendar.MONTH) * 32 + now.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.MONTH) * 32 + birthday.get(Calendar.DAY_OF_MONTH) ? age - 1 : age;
                            subtitle.append(" (");
                            subtitle.append(years);
                            subtitle.append(")");
                        } catch (Exception e) {
                        }
                    }
                }
                // With a birth date "1980-07-20" and place "Paris", the line reads "Born
                // <formatted date> (age) in Paris"; with only the place it reads "Born in Paris".
                if (!place.isEmpty()) {
                    // Without a birth date the place still reads as where the person was born.
                    subtitle.append(!born.isEmpty() ? " in " : (subtitle.length() > 0 ? "   \u00b7   " : "") + "Born in ");
                    subtitle.append(place);
                }
                // The death date goes last and always carries its separator, and it also
                // suppresses the age computed above.
                if (!died.isEmpty()) {
                    subtitle.append("   \u00b7   Died ");
                    subtitle.append(PersonActivity.formatDate(died));
                }
                activity.subtitleView.setText(subtitle);
                String bio = person.optString("bio", "").trim();
                // The text is trimmed first, so a bio of only spaces also shows the fallback
                // message.
                activity.biographyView.setText(bio.isEmpty() ? "No biography available." : bio);
                UiHelper.loadPoster(activity.photoView, person.optString("photo"));
                // Movies are added before TV shows; an empty or missing array adds no row.
                activity.creditsContainer.removeAllViews();
                JSONArray movies = person.optJSONArray("movies");
                JSONArray shows = person.optJSONArray("tv");
                if (movies != null && movies.length() > 0) {
                    activity.creditsContainer.addView(ViewFactory.buildPosterRow(activity, "Movies", movies));
                }
                if (shows != null && shows.length() > 0) {
                    activity.creditsContainer.addView(ViewFactory.buildPosterRow(activity, "TV Shows", shows));
                }
                View fallback;
                // The fallback is the view found by searching downward from the first row, and it
                // is used only when no focusable view exists inside the credits.
                if (activity.creditsContainer.getChildCount() == 0) {
                    activity.detailsView.setText("No movies or shows listed.");
                    fallback = null;
                } else {
                    fallback = activity.creditsContainer.getChildAt(0).focusSearch(View.FOCUS_DOWN);
                }
                // Focus goes to the first focusable credit if there is one, otherwise to the
                // fallback, and otherwise stays where it is.
                View first = PersonActivity.findFocusable(activity.creditsContainer);
                if (first != null) {
                    first.requestFocus();
                } else if (fallback != null) {
                    fallback.requestFocus();
                }
                break;
            }
        }
    }


    /**
     * Builds one TrackChoice for each of the batch's count entries, pairing entry i with
     * supports[i]; supports must have at least that many entries, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    @Override
    public ItemList buildItems(int index, Batch batch, int[] supports) {
        Accumulator builder = Accumulators.builder();
        for (int i = 0; i < batch.count; i++) {
            int support = supports[i];
            Source source = (Source) this.target;
            builder.add(new TrackChoice(index, batch, i, source, support));
        }
        return builder.build();
    }


    /**
     * Kinds 1 to 4 treat ctx as a Node and kinds 9 to 14 treat it as a Visitor; every other kind
     * falls to the default and passes target to the Visitor as its list of children.
     */
    @Override
    public void configure(Object ctx) {
        switch (kind) {
            case 1: {
                ((Node) ctx).owner = (Layer) this.target;
                break;
            }
            case 2: {
                // Shifts the node by the offset, adding to its current position rather than
                // replacing it, so running this twice moves the node twice.
                Node node = (Node) ctx;
                Offset offset = (Offset) this.target;
                node.x += offset.dx;
                node.y += offset.dy;
                break;
            }
            case 3: {
                ((Node) ctx).getClass();
                break;
            }
            case 4: {
                Node node = (Node) ctx;
                node.getClass();
                // Copies the holder's current value at the time configure runs, not at
                // construction.
                node.tag = ((ValueHolder) this.target).value;
                break;
            }
            case 9: {
                ((Visitor) ctx).setFill((Fill) this.target);
                break;
            }
            case 10: {
                ((Visitor) ctx).setStroke((Stroke) this.target);
                break;
            }
            case 11: {
                ((Visitor) ctx).setFont((Font) this.target);
                break;
            }
            case 12: {
                ((Visitor) ctx).setSpacing((Spacing) this.target);
                break;
            }
            // Passes the fill of the wrapper's inner object, not the wrapper itself.
            case 13: {
                ((Visitor) ctx).setFill(((Wrapper) this.target).inner.fill);
                break;
            }
            case 14: {
                ((Visitor) ctx).setShadow((Shadow) this.target);
                break;
            }
            // Unlisted kinds such as 5 or 20 also land here and need a List target.
            default: {
                ((Visitor) ctx).setChildren((List) this.target);
                break;
            }
        }
    }

    // Only the holder is kept; the other arguments are not stored.
    public ResultHandler(EventOrigin origin, LoadInfo info, ValueHolder target, IOException error, boolean flag) {
        // Kind 4 pairs with the configure branch that copies the holder's value into a node's tag.
        this.kind = 4;
        this.target = target;
    }

    /**
     * The origin is not used; only target and kind are kept.
     */
    public ResultHandler(EventOrigin origin, Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public ResultHandler(EventOrigin origin, Object target, long value) {
        // Kind 3 selects the configure branch that only null-checks the node, so the value
        // argument has no effect.
        this.kind = 3;
        this.target = target;
    }
}
