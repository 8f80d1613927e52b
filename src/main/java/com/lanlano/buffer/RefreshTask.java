package com.lanlano.buffer;

import android.app.Activity;

import com.fenvozo.glass.ExternalEpgManager;
import com.fenvozo.glass.SportsChannelMatcher;
import com.lanlano.iboaio.Aio;

/**
 * A repeating or delayed refresh, picked by kind. Kind 1 is the tracker's 60 s periodic report;
 * kind 2 readies the sports channel finder while the sports screen is shown.
 */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final Object target;

    public RefreshTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public void run() {
        switch (kind) {
            case 0: { // guide: redrawn every 30 s so the now line, live badges and info follow the clock
                GuideView g = (GuideView) target;
                // A window showing the current slot follows the clock into the next slot.
                long slot = (GuideView.nowSeconds() / 1800L) * 1800L;
                if (g.windowStart < slot && g.windowStart + 1800L >= slot) g.windowStart = slot;
                g.selectCurrentProgramme();
                g.invalidate();
                g.updateInfo(false);
                g.handler.postDelayed(this, 30_000L);
                break;
            }
            case 1: { // tracker
                ActivityTracker tracker = (ActivityTracker) target;
                Activity a = tracker.currentActivity;
                // Paused: the idle task reports; the next resume re-arms this task.
                if (a == null) return;
                tracker.sendReport(ActivityTracker.sessionType(a), ActivityTracker.sectionName(a));
                Aio.mainHandler.postDelayed(this, 60_000);
                break;
            }
            case 2: { // sports screen
                Activity a = Initializer.sportsActivity;
                if (a == null) return;
                ExternalEpgManager.maybeAutoSync(a);
                SportsChannelMatcher.prewarm();
                break;
            }
            default:
                break;
        }
    }
}
