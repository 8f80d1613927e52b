/*
 * Handles guide keys so that a held OK, or the bookmark or yellow key, opens a dialog to add or
 * remove the selected channel from favorites. key first offers the event to GuideBack, then passes
 * everything through while the guide is full-screen or open. Otherwise it consumes the OK press
 * and decides on key-up whether it was long or short. A short press is replayed as a new
 * ACTION_DOWN with passing set, so this handler lets that copy through. Membership is checked
 * against the group keyed "fav_id", and that group is reloaded after a change if it is on screen.
 */
package com.lanlano.iboaio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Toast;

import com.lanlano.buffer.Channel;
import com.lanlano.buffer.GroupItems;
import com.lanlano.buffer.KeyValue;
import com.lanlano.iboaio.guide.GuideActivity;

import java.util.ArrayList;

import favorites.FavoriteCallback;
import favorites.FavoriteManager;

// Favorites: short OK passes through, long OK asks
// hold OK opens add/remove for the selected channel in the favorites group
public final class GuideFav {
  /**
   * A press counts as long once a repeat arrives at least 550 ms after key-down or is flagged as a
   * long press.
   */
  private static final long HOLD_MS = 550;
  private static boolean held; // this navigation press is ours to end
  private static boolean longDone; // long action already shown
  /**
   * True only during the replay, so the re-dispatched event skips this handler instead of being
   * consumed again.
   */
  private static boolean passing; // re-dispatch guard

  private GuideFav() {}

  public static boolean key(final GuideActivity activity, KeyEvent e) {
    try {
      if (passing || activity == null || e == null) return false;
      // Back is handled by GuideBack first
      if (GuideBack.key(activity, e)) return true;
      int k = e.getKeyCode();

      // Resetting here drops a press that began on the guide if the view changes mid-press.
      if (activity.fullscreen || activity.guideOpen) {
        held = false;
        longDone = false;
        return false; // normal behaviour off the guide
      }

      // favorites menu on the yellow and bookmark keys
      if (k == KeyEvent.KEYCODE_BOOKMARK
          || k == KeyEvent.KEYCODE_PROG_YELLOW) {
        // Acts on key-up only; both the down and the up are consumed.
        if (e.getAction() == KeyEvent.ACTION_UP) menu(activity);
        return true;
      }

      boolean select =
          k == KeyEvent.KEYCODE_DPAD_CENTER
              || k == KeyEvent.KEYCODE_ENTER
              || k == KeyEvent.KEYCODE_NUMPAD_ENTER;
      if (!select) return false;

      // The first down is consumed and starts tracking. Repeats only mark the press as long, and
      // the dialog waits for key-up.
      if (e.getAction() == KeyEvent.ACTION_DOWN) {
        if (e.getRepeatCount() == 0) {
          held = true;
          longDone = false;
          return true;
        }
        if (held && !longDone && (e.getEventTime() - e.getDownTime() >= HOLD_MS || e.isLongPress())) {
          longDone = true;
        }
        return true;
      }

      // A key-up without a tracked down is left to normal handling.
      if (e.getAction() == KeyEvent.ACTION_UP) {
        if (!held) return false;
        held = false;
        if (longDone) {
          longDone = false;
          menu(activity);
          return true;
        }
        // Support the normal short select behavior.
        passing = true;
        try {
          activity.dispatchKeyEvent(
              new KeyEvent(
                  e.getDownTime(),
                  e.getDownTime(),
                  KeyEvent.ACTION_DOWN,
                  k,
                  0,
                  e.getMetaState(),
                  e.getDeviceId(),
                  e.getScanCode(),
                  e.getFlags(),
                  e.getSource()));
        } finally {
          passing = false;
        }
        return false;
      }
    } catch (Throwable t) {
      passing = false;
    }
    return false;
  }

  static void menu(final GuideActivity activity) {
    Channel ch = activity.guideView == null ? null : activity.guideView.getSelectedChannel();
    if (ch == null || ch.name == null || ch.name.isEmpty()) return;
    // The option label and the action both follow membership as found now. Position 0 flips it,
    // and Cancel does nothing.
    boolean fav = isFav(activity, ch.name);
    String[] opts = {fav ? "Remove from Favorites" : "Add to Favorites", "Cancel"};
    new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
        .setTitle(ch.name)
        .setItems(
            opts,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface d, int which) {
                if (which == 0) set(activity, ch.name, !fav);
              }
            })
        .show();
  }

  private static KeyValue group(GuideActivity a, String key) {
    try {
      ArrayList<?> groups = a.groups;
      if (groups == null) return null;
      for (Object o : groups)
        if (o instanceof KeyValue && key.equals(((KeyValue) o).key)) return (KeyValue) o;
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * A channel counts as a favorite when the favorites group's loaded items hold a Channel with
   * exactly the same name. A missing group or any error gives false.
   */
  static boolean isFav(GuideActivity a, String name) {
    try {
      KeyValue fav = group(a, "fav_id");
      if (fav == null) return false;
      ArrayList<?> items = GroupItems.load(a, fav);
      if (items == null) return false;
      for (Object o : items)
        if (o instanceof Channel && name.equals(((Channel) o).name)) return true;
    } catch (Throwable ignored) {
    }
    return false;
  }

  /**
   * Only a failure to start the change shows the error toast; errors inside the callback are
   * swallowed.
   */
  static void set(final GuideActivity a, String name, final boolean on) {
    try {
      FavoriteManager.getInstance()
          .setFavorite(
              name,
              on,
              new FavoriteCallback() {
                public void onComplete() {
                  try {
                    Toast.makeText(
                            a,
                            on ? "Added to Favorites" : "Removed from Favorites",
                            Toast.LENGTH_SHORT)
                        .show();
                    // When viewing Favorites, reload so the guide reflects the change
                    Object g =
                        a.groups != null
                                && a.selectedGroup >= 0
                                && a.selectedGroup < a.groups.size()
                            ? a.groups.get(a.selectedGroup)
                            : null;
                    if (g instanceof KeyValue && "fav_id".equals(((KeyValue) g).key)) {
                      ArrayList<?> items = GroupItems.load(a, (KeyValue) g);
                      int n = items == null ? 0 : items.size();
                      // Keeps the selection in range after the list changes: with 5 items left and
                      // index 7 selected, keep is 4, and with no items it is 0.
                      int keep = Math.max(0, Math.min(a.guideView.selectedIndex, n - 1));
                      a.loadGroup(a.selectedGroup, keep);
                    }
                  } catch (Throwable ignored) {
                  }
                }
              });
    } catch (Throwable t) {
      try {
        Toast.makeText(a, "Could not change Favorites", Toast.LENGTH_SHORT).show();
      } catch (Throwable ignored) {
      }
    }
  }
}
