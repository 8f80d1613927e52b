package com.lanlano.iboaio;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanlano.buffer.Channel;
import com.lanlano.buffer.GuideView;
import com.lanlano.iboaio.guide.GuideActivity;

import java.util.ArrayList;

// Back on the guide: short press exits, long press shows the last channel full-screen
public final class GuideBack {
  private static final long HOLD_MS = 900;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * These fields are static, so press state is shared across all GuideActivity instances.
   */
  private static boolean held; // this keydown is ours to end
  private static boolean fired; // long action already done
  private static Runnable timer;

  private GuideBack() {}

  /** @return true if the back key is fully handled here. */
  public static boolean key(final GuideActivity activity, KeyEvent e) {
    try {
      // A press that began on the guide keeps being handled here even after the hold action
      // switches to full-screen. Its release then does not reach the platform.
      if (activity == null || e == null || e.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
      // Normal behaviour for non-guide screens; we still own keys we started
      if (!held && (activity.fullscreen || activity.guideOpen)) {
        fired = false;
        return false;
      }

      // Both the timer and repeat events can trigger the hold. fired limits each press to one
      // action.
      if (e.getAction() == KeyEvent.ACTION_DOWN) {
        if (e.getRepeatCount() == 0) {
          held = true;
          fired = false;
          // Cancels a leftover timer from an earlier press.
          if (timer != null) MAIN.removeCallbacks(timer);
          timer =
              new Runnable() {
                public void run() {
                  if (held && !fired && !activity.isFinishing()) {
                    fired = true;
                    lastChannelFull(activity);
                  }
                }
              };
          MAIN.postDelayed(timer, HOLD_MS);
        } else if (held && !fired) {
          // A repeated down event past the hold time also counts as a hold.
          if (e.getEventTime() - e.getDownTime() >= HOLD_MS || e.isLongPress()) {
            fired = true;
            lastChannelFull(activity);
          }
        }
        return true; // swallow the whole press
      }

      if (e.getAction() == KeyEvent.ACTION_UP) {
        if (!held) return false;
        held = false;
        if (timer != null) MAIN.removeCallbacks(timer);
        // Catches a release past HOLD_MS when neither the timer nor a repeat event fired first.
        if (!fired && e.getEventTime() - e.getDownTime() >= HOLD_MS) {
          fired = true;
          lastChannelFull(activity);
        }
        if (fired) {
          fired = false;
          return true; // handled
        }
        // A short press finishes the activity instead of passing Back to the platform.
        activity.finish(); // short press: exit
        return true;
      }
    } catch (Throwable t) {
      // safe default: let the platform behave normally
    }
    return false;
  }

  /** Selects the last played channel in the guide and shows it full-screen. */
  private static void lastChannelFull(GuideActivity activity) {
    // moveSelection takes a relative offset: with index 2 selected and a match at 7, it moves by
    // 5. If the channel is not in the current list, only full-screen is turned on.
    String id = activity.currentChannelId;
    if (id == null || id.isEmpty()) return; // nothing played yet
    Channel c = null;
    GuideView gv = activity.guideView;
    if (gv != null && gv.channels != null) {
      ArrayList<?> ch = gv.channels;
      for (int i = 0; i < ch.size(); i++) {
        Object o = ch.get(i);
        if (o instanceof Channel && id.equals(((Channel) o).id)) {
          c = (Channel) o;
          if (i != gv.selectedIndex) gv.moveSelection(i - gv.selectedIndex); // sync
          break;
        }
      }
    }
    if (c != null) activity.showChannel(c);
    else activity.setFullscreen(true);
  }

  // Hides the group panel and the view just before it while the guide is neither full-screen nor open.
  public static void afterFull(GuideActivity activity) {
    try {
      if (activity == null || activity.fullscreen || activity.guideOpen || activity.groupPanel == null) return;
      activity.groupPanel.setVisibility(View.GONE);
      if (activity.groupPanel.getParent() instanceof ViewGroup) {
        ViewGroup p = (ViewGroup) activity.groupPanel.getParent();
        int i = p.indexOfChild(activity.groupPanel);
        // Index 0 means the panel has no earlier sibling, so only the panel is hidden.
        if (i > 0) p.getChildAt(i - 1).setVisibility(View.GONE);
      }
    } catch (Throwable t) {
      // best effort
    }
  }
}
