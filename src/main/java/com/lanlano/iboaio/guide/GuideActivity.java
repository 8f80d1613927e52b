/*
 * Builds a live-TV guide screen in code: a framed video player at the top left, a programme header
 * and clock beside it, a channel grid (GuideView) below, a hint line, a group panel that slides in
 * from the left over a transparent scrim, and a now/next bar used in full screen. onCreate builds
 * every view, assembles the group list, restores the saved group and loads its channels into the
 * grid. dispatchKeyEvent routes keys by mode (group panel open, full-screen playback, or split
 * guide). Choosing a channel goes through showChannel, which starts the stream with playChannel
 * and switches layout with setFullscreen. One main-thread handler carries the delayed tasks for
 * the clock, hiding the info bar and the panel close, and onDestroy clears it.
 */
package com.lanlano.iboaio.guide;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlano.buffer.Channel;
import com.lanlano.buffer.ClickRelay;
import com.lanlano.buffer.GestureListener;
import com.lanlano.buffer.GroupAdapter;
import com.lanlano.buffer.GroupItemClick;
import com.lanlano.buffer.GroupItems;
import com.lanlano.buffer.GroupSelectListener;
import com.lanlano.buffer.GuideTask;
import com.lanlano.buffer.GuideView;
import com.lanlano.buffer.KeyValue;
import com.lanlano.buffer.Programme;
import com.lanlano.buffer.TabLoadTask;
import com.lanlano.buffer.TouchRelay;
import com.lanlano.buffer.TvPlayer;
import com.lanlano.iboaio.CatLock;
import com.lanlano.iboaio.GuideBack;
import com.lanlano.iboaio.GuideFav;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The AIO guide.
 *
 * A small player above the channel guide; OK plays the selected channel full screen,
 * Back returns to the guide. Menu opens the group panel on the left.
 */
public final class GuideActivity extends Activity {

    /**
     * Static copy of fullscreen that can be read without an instance; setFullscreen writes it
     * together with the instance flag and onPause clears it. Being volatile, a write is seen by
     * reads on any thread.
     */
    public volatile static boolean guideFullscreen = false;

    /**
     * Every delayed task (clock refresh, info-bar hide, panel close) is posted here, so each runs
     * on the UI thread; onDestroy removes them all at once.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

        public FrameLayout root;
        /**
         * Full-screen transparent view shown only while the group panel is open; its clicks go to
         * a ClickRelay built with code 2 and this activity.
         */
        public View scrim;
    public FrameLayout videoFrame;
    /**
     * Kept so setFullscreen can put the rounded, stroked shape back after full screen replaced it
     * with plain black.
     */
    public GradientDrawable videoBackground;          // corner/edge look
    /**
     * Null when TvPlayer construction threw in onCreate; playChannel, onPause and onDestroy check
     * for that before use.
     */
    public TvPlayer player;

    // header beside the video
        public TextView liveLabel;
        public TextView liveBadge;
        public TextView programTitle;
        public TextView subtitleView;
        public TextView descriptionView;
    public TextView clockView;
    public TextView dateView;
    /**
     * Centred over the video; playChannel clears it for each new channel and writes a notice into
     * it when there is no player.
     */
    public TextView messageView;
    /**
     * Now/next bar for full screen; animateSideViews does not slide it, setFullscreen leaves it
     * out of the blanket visibility change and shows or hides it on its own, and hideInfoTask
     * hides it.
     */
    public TextView infoView;
        public FrameLayout progressFrame;
        /**
         * Fill view inside progressFrame; onCreate adds it with zero width.
         */
        public View progressBar;
        public TextView hintView;
        /**
         * Channel grid; loadGroup and dispatchKeyEvent write its channels, selectedIndex, topIndex
         * and time fields directly, then ask it to redraw.
         */
        public GuideView guideView;

    // group panel
        public LinearLayout groupPanel;
        public ListView groupList;
    /**
     * KeyValue entries: index 0 is "All channels", index 1 "Favorites", and the rest are
     * categories read in onCreate. openGuide does nothing while this is null or empty.
     */
    public ArrayList groups;
    /**
     * Index into groups of the group whose channels the grid shows; loadGroup may end up on 2
     * instead of 0.
     */
    public int selectedGroup = 0;
    /**
     * Id of the channel last handed to playChannel; the empty string means nothing is playing.
     * onPause resets it so onResume knows to start playback again.
     */
    public String currentChannelId = "";
    // true while the player fills the screen
    public boolean fullscreen = false;

    // group panel state
    public boolean guideOpen = false;
    /**
     * Set when loadGroup runs while the panel is open, and cleared by closeGuide.
     */
    public boolean rowChanged = false;
    /**
     * Snapshot taken by openGuide so that closeGuide(false) can reload the group and row that were
     * showing before the panel opened.
     */
    public int savedGroup = 0;
    public int savedRow = 0;
        /**
         * 27% of the long screen side; it is both the panel width and the distance other children
         * slide right while the panel is open.
         */
        public int panelWidth;

    /**
     * Short time without am/pm, used for the start times in the info bar.
     */
    public final SimpleDateFormat timeFormat =
            new SimpleDateFormat("h:mm", Locale.getDefault());
    /**
     * Time with am/pm, used by the header clock.
     */
    public final SimpleDateFormat timeAmPmFormat =
            new SimpleDateFormat("h:mm a", Locale.getDefault());
    /**
     * Abbreviated weekday, month and day, used under the clock.
     */
    public final SimpleDateFormat dayFormat =
            new SimpleDateFormat("EEE, MMM d", Locale.getDefault());

    /**
     * A single GuideTask with code 0, created once in onCreate; reusing one instance lets
     * showProgramInfo cancel the pending hide before posting it again.
     */
    public GuideTask hideInfoTask;
    /**
     * closeGuide removes this from the handler when it is set.
     */
    public TabLoadTask closeTask;
    public Runnable pendingTask;

    // ------------------------------------------------------------------ //
    // split panel open / close
    // ------------------------------------------------------------------ //

    public final void closeGuide(boolean keepSelection) {
        // Called before the open check, so CatLock.guideClose runs even when the panel is already
        // closed.
        CatLock.guideClose(this, keepSelection);
        // The rest runs once per open; a second close is a no-op.
        if (!guideOpen) return;
        if (closeTask != null) handler.removeCallbacks(closeTask);

        // keepSelection false means the panel was cancelled: if another group was opened
        // meanwhile, the saved one comes back. Example: the panel opens on group 3, row 7, the
        // user moves to group 5 and presses Back, and loadGroup(3, 7) runs.
        if (!keepSelection && selectedGroup != savedGroup) loadGroup(savedGroup, savedRow);
        guideOpen = false;
        rowChanged = false;
        scrim.setVisibility(View.GONE);
        // Slides the other children back to x = 0 while the panel moves out.
        animateSideViews(false);
        // The panel slides left by its own width over 180 ms; GuideTask code 1 runs when the
        // animation ends.
        groupPanel.animate().translationX(-panelWidth).setDuration(180)
                .withEndAction(new GuideTask(this, 1)).start();
        // Focus returns to the grid so the next keys reach the split-mode handling.
        guideView.requestFocus();
    }

    public final void openGuide() {
        // Nothing happens if the panel is already open or there are no groups.
        if (guideOpen || groups == null || groups.isEmpty()) return;
        guideOpen = true;
        // Taken before anything changes, so that a cancel in closeGuide can restore exactly this
        // group and row.
        savedGroup = selectedGroup;
        savedRow = guideView.selectedIndex;
        ((BaseAdapter) groupList.getAdapter()).notifyDataSetChanged();

        // The scrim catches touches outside the panel while it is open.
        scrim.setVisibility(View.VISIBLE);
        animateSideViews(true);
        groupPanel.setVisibility(View.VISIBLE);
        // The panel starts fully off-screen to the left, then animates to x = 0 over 200 ms.
        groupPanel.setTranslationX(-panelWidth);
        groupPanel.animate().translationX(0).setDuration(200).start();
        groupList.requestFocus();
        // Highlights the group that is currently shown.
        groupList.setSelection(selectedGroup);
    }

    public final void showChannel(Channel channel) {
        // Playback restarts only for a different channel; the switch to full screen happens either
        // way.
        if (!channel.id.equals(currentChannelId)) playChannel(channel);
        setFullscreen(true);
    }

    public final void loadGroup(int groupIndex, int row) {
        // CatLock can veto the change; when it returns false, no state changes at all.
        if (!CatLock.mayOpenGroup(this, groupIndex, row)) return;
        // Marks that the grid changed under the open panel.
        if (guideOpen) rowChanged = true;
        selectedGroup = groupIndex;

        // groupIndex must be a valid index into groups.
        KeyValue kv = (KeyValue) groups.get(groupIndex);
        ArrayList channels = GroupItems.loadChannels(this, kv);

        // an empty first group falls back to the first real category
        if (channels.isEmpty() && groupIndex == 0 && groups.size() > 2) {
            kv = (KeyValue) groups.get(2);
            channels = GroupItems.loadChannels(this, kv);
            selectedGroup = 2;
        }

        // Stores the key of the group actually loaded, after any fallback; onCreate reads it back
        // to restore the group.
        getSharedPreferences("aio_panel", Context.MODE_PRIVATE)
                .edit().putString("guide_group", kv.key).apply();

        guideView.groupName = kv.value;
        guideView.channels = channels;
        // Clamps the row into the list: with 40 channels, row 50 becomes 39; with an empty list,
        // min gives -1 and max lifts it to 0.
        row = Math.max(0, Math.min(row, channels.size() - 1));
        guideView.selectedIndex = row;
        // Keeps up to two rows visible above the selection: row 7 gives topIndex 5, and row 1
        // gives 0.
        guideView.topIndex = Math.max(0, row - 2);
        // The time window starts at the current time rounded down to a half hour in seconds: 5000
        // becomes (5000 / 1800) * 1800 = 3600.
        guideView.windowStart = (GuideView.nowSeconds() / 1800L) * 1800L;
        guideView.selectedTime = GuideView.nowSeconds();
        // With selectedTime set to now, the grid picks the programme airing now, then redraws and
        // refreshes its header info.
        guideView.selectCurrentProgramme();
        guideView.invalidate();
        guideView.updateInfo(true);
    }

    // ------------------------------------------------------------------ //
    // keys
    // ------------------------------------------------------------------ //

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // GuideFav gets the first look at every key; when it consumes the key, nothing else runs.
        if (GuideFav.key(this, event)) return true;
        int k = event.getKeyCode();

        // Panel-open mode: only the down events of Back, Menu, Left and Right are acted on.
        if (guideOpen) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_MENU
                        || k == KeyEvent.KEYCODE_DPAD_LEFT) { closeGuide(false); return true; }
                // Right opens the highlighted group at row 0 unless it is already shown. Because
                // loadGroup has already moved selectedGroup, closeGuide(true) keeps it rather than
                // reverting.
                if (k == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    int r = groupList.getSelectedItemPosition();
                    if (r >= 0 && r != selectedGroup) loadGroup(r, 0);
                    closeGuide(true);                                         // into the channel guide
                    return true;
                }
            } else if (k == KeyEvent.KEYCODE_BACK || k == KeyEvent.KEYCODE_DPAD_LEFT
                    || k == KeyEvent.KEYCODE_MENU || k == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return true;
            }
            // Other keys, such as Up, Down and OK, go to the ListView as usual.
            return super.dispatchKeyEvent(event);
        }

        // Outside the panel, only down events are handled here.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);

        // Full screen: Up/Down and CH+/CH- move the grid selection and show the info bar; Left,
        // Right, OK and Info only show the bar; Back returns to split mode.
        if (fullscreen) {
            switch (k) {
                case KeyEvent.KEYCODE_BACK:
                    setFullscreen(false);
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_DPAD_UP:
                    guideView.moveSelection(-1);
                    showProgramInfo();
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    guideView.moveSelection(1);
                    showProgramInfo();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_INFO:
                    showProgramInfo();
                    return true;
                default:
                    return super.dispatchKeyEvent(event);
            }
        }

        // In split mode, Back leaves the activity and Menu opens the group panel.
        if (k == KeyEvent.KEYCODE_BACK) { finish(); return true; }
        if (k == KeyEvent.KEYCODE_MENU) { openGuide(); return true; }

        GuideView g = guideView;
        // Grid keys apply only when the current group has channels.
        if (!g.channels.isEmpty()) {
            switch (k) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up stops at the first row and Down at the last; each move calls refresh.
                    if (g.selectedIndex > 0) { g.selectedIndex--; g.refresh(); }
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (g.selectedIndex < g.channels.size() - 1) {
                        g.selectedIndex++;
                        g.refresh();
                    }
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_DOWN:
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    // Paging jumps by the number of visible rows, clamped to the list. Example: 30
                    // channels, index 25 and 8 visible rows gives min(29, 33) = 29.
                    g.selectedIndex = Math.min(g.channels.size() - 1, g.selectedIndex + g.visibleRows());
                    g.refresh();
                    return true;
                case KeyEvent.KEYCODE_CHANNEL_UP:
                case KeyEvent.KEYCODE_PAGE_UP:
                    g.selectedIndex = Math.max(0, g.selectedIndex - g.visibleRows());
                    g.refresh();
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left and Right step through programmes along the time axis.
                    g.stepProgramme(-1); return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    g.stepProgramme(1); return true;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // OK starts the selected channel in full screen through the activity that
                    // onCreate stored in guideView.
                    if (g.guideActivity != null && g.getSelectedChannel() != null)
                        g.guideActivity.showChannel(g.getSelectedChannel());
                    return true;
                default:
                    return super.dispatchKeyEvent(event);
            }
        }

        // When the group has no channels, Left opens the panel so another group can be chosen.
        if (k == KeyEvent.KEYCODE_DPAD_LEFT && g.guideActivity != null) { g.guideActivity.openGuide(); return true; }
        return super.dispatchKeyEvent(event);
    }

    public final void playChannel(Channel channel) {
        // A null channel, or the channel already in currentChannelId, is ignored.
        if (channel == null || channel.id.equals(currentChannelId)) return;
        // The id is stored before the player checks, so a second call for the same channel returns
        // early even when the first one did not start playback.
        currentChannelId = channel.id;
        messageView.setText("");
        if (player == null) { messageView.setText("The player is not available."); return; }
        // The channel id is used directly as the stream URL.
        String url = channel.id;
        if (player.exoPlayer == null) return;
        // the player library is obfuscated, so the media item is built by reflection
        try {
            // Each class and method is looked up by name at run time, with TvPlayer.findMethod
            // matching by name and argument count. Any lookup or invoke failure lands in the catch
            // below, which only logs, so playback simply does not start.
            Uri uri = Uri.parse(url);
            Class<?> util = Class.forName("v4.g0");
            Integer contentType = (Integer) TvPlayer.findMethod(util, "M", 1).invoke(null, uri);
            String mimeType = (String) TvPlayer.findMethod(util, "p", 1).invoke(null, contentType);
            // A builder is made with its no-argument constructor, its declared fields b and c are
            // set to the Uri and mimeType through setAccessible, and its method a returns the
            // media item.
            Class<?> builderClass = Class.forName("v2.m0$b");
            Object builder = builderClass.getConstructor().newInstance();
            Field uriField = builder.getClass().getDeclaredField("b");
            uriField.setAccessible(true);
            uriField.set(builder, uri);
            Field mimeField = builder.getClass().getDeclaredField("c");
            mimeField.setAccessible(true);
            mimeField.set(builder, mimeType);
            Object mediaItem = TvPlayer.findMethod(builderClass, "a", 0).invoke(builder);
            // The item then goes to exoPlayer, followed by three more calls in this fixed order:
            // f0 with the item, b, z0 with TRUE, then g.
            TvPlayer.findMethod(player.exoPlayer.getClass(), "f0", 1).invoke(player.exoPlayer, mediaItem);
            TvPlayer.findMethod(player.exoPlayer.getClass(), "b", 0).invoke(player.exoPlayer);
            TvPlayer.findMethod(player.exoPlayer.getClass(), "z0", 1).invoke(player.exoPlayer, Boolean.TRUE);
            TvPlayer.findMethod(player.exoPlayer.getClass(), "g", 0).invoke(player.exoPlayer);
        } catch (Throwable e) {
            Log.e("AioGuide", "play", e);
        }
    }

    public final void animateSideViews(boolean out) {
        // Every root child except the panel, the scrim and the info bar slides right by panelWidth
        // (out) or back to 0, over the same 200 ms as the panel opening.
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            if (c == groupPanel || c == scrim || c == infoView) continue;
            c.animate().translationX(out ? panelWidth : 0).setDuration(200).start();
        }
    }

    // ------------------------------------------------------------------ //
    // layout
    // ------------------------------------------------------------------ //

    public final void setFullscreen(boolean v) {
        fullscreen = v;
        // The instance flag and the static flag are kept equal.
        guideFullscreen = v;
        int full = root.getWidth();
        int fullH = root.getHeight();
        // One percent of the current root width; root must already be laid out, since a width and
        // height of 0 give a zero-size video frame.
        float s = full / 100f;

        // video: fills the screen, or keeps the TV shape at the top left in split mode
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) videoFrame.getLayoutParams();
        if (v) {
            lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
            lp.topMargin = 0;
            lp.leftMargin = 0;
            videoFrame.setBackgroundColor(Color.BLACK);
        } else {
            // Split size, for a 1920x1080 root: s = 19.2, and (int)(1080 * 0.31) = 334, minus
            // 46.08 gives 287 high. The width is 287 * 16 / 9 = 510, with margins 46 and 30.
            int videoHeight = (int) ((int) (fullH * 0.31f) - s * 2.4f);
            int videoWidth = videoHeight * 16 / 9;
            lp.width = videoWidth;
            lp.height = videoHeight;
            lp.leftMargin = (int) (s * 2.4f);
            lp.topMargin = (int) (s * 1.6f);
            // Restores the rounded, stroked shape that full screen replaced with black.
            videoFrame.setBackground(videoBackground);
        }
        videoFrame.setLayoutParams(lp);
        // Every other child is hidden in full screen and shown again in split mode, with the grid
        // and hint set explicitly; the video frame stays visible and the info bar is handled
        // below.
        int vis = v ? View.GONE : View.VISIBLE;
        for (int i = 0; i < root.getChildCount(); i++) {
            View c = root.getChildAt(i);
            if (c != videoFrame && c != guideView && c != infoView && c != hintView)
                c.setVisibility(vis);
        }
        guideView.setVisibility(vis);
        hintView.setVisibility(vis);
        // Child order is drawing order: the video goes above the grid, then the info bar above the
        // video.
        videoFrame.bringToFront();
        infoView.bringToFront();
        // Entering full screen shows the info bar at once, while leaving hides it and gives focus
        // to the grid; GuideBack.afterFull runs in both cases.
        if (v) {
            showProgramInfo();
            GuideBack.afterFull(this);
        } else {
            infoView.setVisibility(View.GONE);
            guideView.requestFocus();
            GuideBack.afterFull(this);
        }
    }

            // =====================================================================
    // Full-screen program info bar
    // =====================================================================

    public final void showProgramInfo() {
        // Uses the grid selection, which after Up/Down in full screen can differ from the channel
        // that is playing.
        Channel channel = guideView.getSelectedChannel();
        if (channel == null) return;

        // the programme airing now, then the one after it
        Programme now = null;
        if (channel.programmes != null) {
            // "Now" is the first programme whose [start, end) range in seconds contains the
            // current time; an end equal to now does not count.
            long time = GuideView.nowSeconds();
            for (Object o : channel.programmes) {
                Programme programme = (Programme) o;
                if (programme.start <= time && programme.end > time) {
                    now = programme;
                    break;
                }
            }
        }
        Programme next = null;
        if (channel.programmes != null && now != null) {
            // "Next" is found by list position, so it is the following programme in time only when
            // the list is ordered by start.
            int index = channel.programmes.indexOf(now);
            if (index >= 0 && index + 1 < channel.programmes.size()) {
                next = (Programme) channel.programmes.get(index + 1);
            }
        }

        StringBuilder text = new StringBuilder();
        // Example text: "5  News" on the first line, then "Now  7:00  Headlines" and "Next  7:30
        // Sport"; the number and its two spaces are left out when the number is empty.
        text.append(channel.number.isEmpty() ? "" : channel.number + "  ");
        text.append(channel.name);
        if (now != null) {
            text.append("\nNow  ");
            // Programme times are in seconds and Date takes milliseconds, hence the * 1000L.
            text.append(timeFormat.format(new Date(now.start * 1000L)));
            text.append("  ");
            text.append(now.title);
        }
        if (next != null) {
            text.append("\nNext  ");
            text.append(timeFormat.format(new Date(next.start * 1000L)));
            text.append("  ");
            text.append(next.title);
        }
        infoView.setText(text);
        infoView.setVisibility(View.VISIBLE);
        // Cancels any earlier hide before posting again, so the bar stays up for 5 seconds after
        // the last call.
        handler.removeCallbacks(hideInfoTask);
        handler.postDelayed(hideInfoTask, 5000L);
    }

            // =====================================================================
    // View construction helpers
    // =====================================================================

    public final TextView createTextView(float sizePx, int color, boolean bold) {
        TextView textView = new TextView(this);
        // Sizes are raw pixels because callers pass multiples of s; views start single-line and
        // ellipsized, and multi-line callers undo that afterwards.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        textView.setTextColor(color);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            textView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }
        return textView;
    }

    public final void updateClock() {
        Date now = new Date();
        clockView.setText(timeAmPmFormat.format(now));
        dateView.setText(dayFormat.format(now));
        // Each call posts a new GuideTask with code 2 to run 20 seconds later; onDestroy drops any
        // that are still pending.
        handler.postDelayed(new GuideTask(this, 2), 20000);
    }

    // =====================================================================
    // Activity lifecycle
    // =====================================================================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        {
            // Scaling uses the long side, so s is the same in either orientation.
            boolean portrait = getResources().getDisplayMetrics().heightPixels
                    > getResources().getDisplayMetrics().widthPixels;
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            int longSide = portrait ? height : width;
            int shortSide = portrait ? width : height;
            float s = longSide / 100f;

            root = new FrameLayout(this);
            GradientDrawable bg = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF120B24, 0xFF07060C, 0xFF0A0B1A});
            root.setBackground(bg);

            // For a 1920x1080 screen: s = 19.2, edge = 46, videoTop = 334, videoHeight = 287 and
            // videoWidth = 510, matching setFullscreen's split size.
            final int edge = (int) (s * 2.4f);
            int videoTop = (int) (shortSide * 0.31f);
            int videoHeight = (int) (videoTop - s * 2.4f);
            int videoWidth = videoHeight * 16 / 9;

            videoFrame = new FrameLayout(this);
            GradientDrawable videoShape = new GradientDrawable();
            videoShape.setColor(Color.BLACK);
            videoShape.setCornerRadius(s * 0.8f);
            videoShape.setStroke(
                    Math.max(1, (int) (s * 0.08f)), 0x33FFFFFF);
            videoFrame.setBackground(videoShape);
            videoBackground = videoShape;
            // Clips children to the rounded outline so the player view follows the corners.
            videoFrame.setClipToOutline(true);

            // If the player cannot be built, player stays null and the rest of the screen is still
            // created.
            try {
                player = new TvPlayer(this);
                videoFrame.addView((View) player.playerView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            } catch (Throwable e) {
                Log.e("AioGuide", "player", e);
                player = null;
            }

            // Added after the player view, so it draws on top of the video.
            messageView = createTextView(s * 1.05f, 0xFF9A93B3, false);
            messageView.setGravity(Gravity.CENTER);
            messageView.setSingleLine(false);
            videoFrame.addView(messageView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

            FrameLayout.LayoutParams videoLp = new FrameLayout.LayoutParams(
                    videoWidth, videoHeight);
            videoLp.leftMargin = edge;
            videoLp.topMargin = (int) (s * 1.6f);
            root.addView(videoFrame, videoLp);

            // Touches on the video go through a GestureDetector fed by a TouchRelay with mode 0.
            GestureDetector detector =
                    new GestureDetector(this, new GestureListener(this));
            videoFrame.setOnTouchListener(new TouchRelay(detector, 0));

            // The header takes the remaining width: 1920 - 92 - 510 - 268.8 gives 1049 px.
            int leftColumnWidth = (int) (longSide - edge * 2 - videoWidth - s * 14f);

            LinearLayout leftColumn = new LinearLayout(this);
            leftColumn.setOrientation(LinearLayout.VERTICAL);
            leftColumn.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout liveRow = new LinearLayout(this);
            liveRow.setGravity(Gravity.CENTER_VERTICAL);
            liveLabel = createTextView(s * 1.15f, 0xFF9A93B3, false);
            liveBadge = createTextView(s * 0.8f, Color.WHITE, true);
            liveBadge.setText("LIVE");
            liveBadge.setPadding((int) (s * 0.5f), (int) (s * 0.1f),
                    (int) (s * 0.5f), (int) (s * 0.1f));
            GradientDrawable liveBgGd = new GradientDrawable();
            liveBgGd.setColor(0xFFFF4D5E);
            liveBgGd.setCornerRadius(s * 0.3f);
            liveBadge.setBackground(liveBgGd);
            liveRow.addView(liveLabel);
            LinearLayout.LayoutParams liveLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            liveLp.leftMargin = (int) (s * 0.8f);
            liveRow.addView(liveBadge, liveLp);
            leftColumn.addView(liveRow);
            programTitle = createTextView(s * 2.2f, Color.WHITE, true);
            leftColumn.addView(programTitle);
            subtitleView = createTextView(s * 1.1f, 0xFF9A93B3, false);
            leftColumn.addView(subtitleView);

            progressFrame = new FrameLayout(this);
            GradientDrawable progressTrackBg = new GradientDrawable();
            progressTrackBg.setColor(0x1AFFFFFF);
            progressTrackBg.setCornerRadius(s * 1f);
            progressFrame.setBackground(progressTrackBg);
            progressBar = new View(this);
            GradientDrawable progressBarGd = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFF7C3AED, 0xFFA855F7});
            progressBarGd.setCornerRadius(s * 1f);
            progressBar.setBackground(progressBarGd);
            // The fill starts with zero width inside the track.
            progressFrame.addView(progressBar, new FrameLayout.LayoutParams(0,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            LinearLayout.LayoutParams progLp = new LinearLayout.LayoutParams(
                    (int) (s * 30f), (int) Math.max(3f, s * 0.35f));
            progLp.topMargin = (int) (s * 0.5f);
            progLp.bottomMargin = (int) (s * 0.4f);
            leftColumn.addView(progressFrame, progLp);

            descriptionView = createTextView(s * 1.05f, 0xFFCFC9E4, false);
            descriptionView.setSingleLine(false);
            descriptionView.setMaxLines(2);
            leftColumn.addView(descriptionView);

            FrameLayout.LayoutParams leftLp = new FrameLayout.LayoutParams(
                    leftColumnWidth, videoHeight);
            // The header starts right of the video, after a gap of 1.8 * s.
            leftLp.leftMargin = edge + videoWidth + (int) (s * 1.8f);
            leftLp.topMargin = (int) (s * 1.6f);
            root.addView(leftColumn, leftLp);

            LinearLayout clockColumn = new LinearLayout(this);
            clockColumn.setOrientation(LinearLayout.VERTICAL);
            clockColumn.setGravity(Gravity.END);
            clockView = createTextView(s * 2.5f, Color.WHITE, true);
            dateView = createTextView(s * 1.0f, 0xFF9A93B3, false);
            clockColumn.addView(clockView);
            clockColumn.addView(dateView);
            FrameLayout.LayoutParams clockLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
            clockLp.rightMargin = edge;
            clockLp.topMargin = (int) (s * 1.6f);
            root.addView(clockColumn, clockLp);

            guideView = new GuideView(this);
            guideView.guideActivity = this;
            // Below the video and full width between edges; on 1080 px, its height is 1080 - 334 -
            // 49.92, about 696.
            FrameLayout.LayoutParams guideLp = new FrameLayout.LayoutParams(
                    longSide - edge * 2,
                    (int) (shortSide - videoTop - s * 2.6f));
            guideLp.leftMargin = edge;
            guideLp.topMargin = videoTop;
            root.addView(guideView, guideLp);

            hintView = createTextView(s * 0.85f, 0xFF9A93B3, false);
            // Touch hints are used when the smallest width is under 600 dp and the device lacks
            // the leanback feature; otherwise remote-key hints are shown.
            boolean touch = getResources().getConfiguration().smallestScreenWidthDp < 600
                    && !getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_LEANBACK);
            hintView.setText(
                    touch
                            ? "Tap a channel  watch      Swipe  channels / time      Tap the group name  groups"
                            : "OK  watch      Hold OK  favorite      \u25C0 \u25B6  time      \u25B2 \u25BC  channels      CH+ / CH\u2212  page      \u25C0 on now / Menu  groups");
            FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.END | Gravity.BOTTOM);
            hintLp.rightMargin = edge;
            hintLp.bottomMargin = (int) (s * 0.7f);
            root.addView(hintView, hintLp);

            // Added before groupPanel, so the panel draws above the scrim.
            scrim = new View(this);
            scrim.setBackgroundColor(Color.TRANSPARENT);
            scrim.setVisibility(View.GONE);
            scrim.setOnClickListener(new ClickRelay(2, this));
            root.addView(scrim, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // 27% of the long side: 518 px on a 1920 px screen.
            panelWidth = (int) (longSide * 0.27f);

            groupPanel = new LinearLayout(this);
            groupPanel.setOrientation(LinearLayout.VERTICAL);
            groupPanel.setPadding((int) (s * 1.4f), (int) (s * 2.2f),
                    (int) (s * 1.4f), (int) (s * 1.4f));
            GradientDrawable panelBg = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFA150D2B, 0xF20C0819});
            groupPanel.setBackground(panelBg);
            groupPanel.setElevation(s * 1.0f);

            TextView groupTitle = createTextView(s * 1.9f, Color.WHITE, true);
            groupTitle.setText("Groups");
            groupPanel.addView(groupTitle);
            TextView groupDesc = createTextView(s * 0.85f, 0xFF9A93B3, false);
            groupDesc.setText(
                    getResources().getConfiguration().smallestScreenWidthDp < 600
                            && !getPackageManager().hasSystemFeature(
                                    PackageManager.FEATURE_LEANBACK)
                                    ? "Tap a group to open it      Tap outside to close"
                                    : "OK  open      \u25C0 / Back  close");
            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            descLp.bottomMargin = (int) (s * 1.2f);
            groupPanel.addView(groupDesc, descLp);

            groupList = new ListView(this);
            groupList.setDivider(null);
            groupList.setDividerHeight((int) (s * 0.25f));
            groupList.setVerticalScrollBarEnabled(false);
            GradientDrawable selectorGd = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFF7C3AED, 0xFF9B5CF6});
            selectorGd.setCornerRadius(s * 0.6f);
            groupList.setSelector(selectorGd);
            groupList.setDrawSelectorOnTop(false);
            groupList.setAdapter(new GroupAdapter(this, s * 1.2f, (int) (s * 3.2f)));
            groupList.setOnItemSelectedListener(new GroupSelectListener(this));
            groupList.setOnItemClickListener(new GroupItemClick(this));
            groupPanel.addView(groupList, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

            // Stays hidden until openGuide places it off-screen and slides it in.
            groupPanel.setVisibility(View.GONE);
            root.addView(groupPanel, new FrameLayout.LayoutParams(
                    panelWidth, FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.START));

            // Added last, so the info bar draws above everything else.
            infoView = createTextView(s * 1.3f, Color.WHITE, false);
            infoView.setSingleLine(false);
            infoView.setPadding((int) (s * 1.6f), (int) (s * 1.1f),
                    (int) (s * 1.6f), (int) (s * 1.1f));
            GradientDrawable infoBg = new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{0xE6000000, 0x99000000});
            infoBg.setCornerRadius(s * 0.8f);
            infoView.setBackground(infoBg);
            infoView.setVisibility(View.GONE);
            FrameLayout.LayoutParams infoLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            infoLp.rightMargin = edge;
            infoLp.leftMargin = edge;
            infoLp.bottomMargin = (int) (s * 2.0f);
            root.addView(infoView, infoLp);

            // Created once, so each removeCallbacks in showProgramInfo matches the posted
            // instance.
            hideInfoTask = new GuideTask(this, 0);
        }
        setContentView(root);
        updateClock();

        // Optional EPG sync looked up by name; any failure, including the class being absent, is
        // ignored.
        try {
            Class<?> mgr = Class.forName("com.fenvozo.glass.ExternalEpgManager");
            mgr.getMethod("maybeAutoSync", Context.class).invoke(null, this);
        } catch (Throwable ignored) {}

        // The two fixed entries always come first. Category entries with an empty id, an id ending
        // in "_id", or a name starting with "+" are skipped, and an empty name falls back to the
        // id.
        ArrayList built = new ArrayList();
        built.add(new KeyValue("all_id", "All channels"));
        built.add(new KeyValue("fav_id", "Favorites"));
        try {
            // The category list comes from method a of an instance built with this Context; any
            // failure leaves just the two fixed entries.
            Object db = Class.forName("p2.b").getConstructor(Context.class).newInstance(this);
            Object cats = GroupItems.callMethod(db, "a");
            if (cats instanceof List) {
                for (Object cat : (List) cats) {
                    String id = GroupItems.callString(cat, "getId");
                    String name = GroupItems.callString(cat, "getName");
                    if (id.isEmpty() || id.endsWith("_id") || name.startsWith("+")) continue;
                    if (name.isEmpty()) name = id;
                    built.add(new KeyValue(id, name));
                }
            }
        } catch (Throwable ignored) {}
        groups = built;
        CatLock.guideGroups(this);

        // The saved key is matched against groups, defaulting to "all_id"; with no match,
        // selectedGroup stays 0.
        String savedGroup = getSharedPreferences("aio_panel", MODE_PRIVATE)
                .getString("guide_group", "all_id");
        for (int i = 0; i < groups.size(); i++)
            if (((KeyValue) groups.get(i)).key.equals(savedGroup)) selectedGroup = i;
        // The row comes from "guide_row" in the same preferences, default 0; loadGroup clamps it
        // to the loaded list.
        loadGroup(selectedGroup,
                getSharedPreferences("aio_panel", MODE_PRIVATE).getInt("guide_row", 0));
        guideView.requestFocus();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Drops every pending clock, hide and close task so none of them touches destroyed views.
        handler.removeCallbacksAndMessages(null);
        if (player != null && player.exoPlayer != null) {
            // After release, method t0 is invoked on exoPlayer, and exoPlayer is then set to null
            // so later checks skip it.
            player.release();
            try {
                TvPlayer.findMethod(player.exoPlayer.getClass(), "t0", 0).invoke(player.exoPlayer);
            } catch (Throwable ignored) {}
            player.exoPlayer = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Clears the static flag and releases the player; the reset id lets onResume start
        // playback again.
        guideFullscreen = false;
        if (player != null) player.release();
        currentChannelId = "";
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Playback resumes on the grid's selected channel, which may differ from the one played
        // before pausing.
        Channel ch = guideView == null ? null : guideView.getSelectedChannel();
        if (ch != null && currentChannelId.isEmpty()) playChannel(ch);
    }
}
