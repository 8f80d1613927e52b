/*
 * Watches activity lifecycle callbacks to track the foreground screen, and sends a report on a new
 * thread whenever the screen's section label changes. install creates one instance, registers it
 * with the application and treats the calling activity as resumed. Each later resume maps the
 * activity's simple class name to a section and a play or browse type. sendReport updates
 * lastSection and lastReportTime, and onActivityResumed reads them for its change check and 10 s
 * throttle. Each pause posts the idle task after 2 s and each resume cancels it, so the task runs
 * only when no resume follows within 2 s.
 */
package com.lanlano.buffer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.lanlano.iboaio.Aio;
import com.lanlano.iboaio.guide.GuideActivity;

import java.net.URLEncoder;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Set once by install and never replaced, so later install calls are ignored.
     */
    public static ActivityTracker instance;
    public Activity currentActivity;
    public long lastReportTime;
    public final Context appContext;
    /**
     * Section of the last report sent, not of the current screen; a resume whose report is
     * throttled leaves it unchanged.
     */
    public String lastSection = "";
    /** True until the first resume, and again once the idle task has reported that the app left. */
    public boolean away = true;
    public final RefreshTask reportRunnable = new RefreshTask(1, this);
    public final IdleTask idleRunnable = new IdleTask(7, this);

    public ActivityTracker(Activity activity) {
        this.appContext = activity.getApplicationContext();
    }

    /**
     * Synchronized so concurrent callers create at most one tracker. The direct resume call
     * reports the calling activity at once as a first resume, instead of waiting for its next
     * lifecycle event.
     */
    public static synchronized void install(Activity activity) {
        if (instance != null) return;
        instance = new ActivityTracker(activity);
        activity.getApplication().registerActivityLifecycleCallbacks(instance);
        instance.onActivityResumed(activity);
    }

    /**
     * Matches exact simple class names only, and any unlisted name gives "App". For example,
     * SeriesPlayerActivity gives "Series", and the five discover names checked below, such as
     * PlayerActivity, give the title stored in preferences.
     */
    public static String sectionName(Activity activity) {
        String cn = activity.getClass().getSimpleName();
        if (cn.equals("SeriesInfoActivity") || cn.equals("SeriesMobilePlayer") || cn.equals("SeriesSecondActivity")) return "Series";
        if (cn.equals("MovieSecondActivity") || cn.equals("MovieInfoActivity")) return "Movies";
        if (cn.equals("CategoryActivity")) return "Live TV";
        if (cn.equals("MovieMobilePlayer")) return "Movies";
        if (cn.equals("SeriesPlayerActivity")) return "Series";
        if (cn.equals("MoviePlayerActivity")) return "Movies";
        if (cn.equals("MovieCreditActivity")) return "Movies";
        if (cn.equals("CatchUpPlayerActivity")) return "Catch-up";
        if (cn.equals("LiveChannelMobileActivity")) return "Live TV";
        if (cn.equals("HomeActivity")) return "Home";
        if (cn.equals("AddGroupActivity")) return "Playlists";
        if (cn.equals("SearchActivity")) return "Search";
        if (cn.equals("ChangePlaylistActivity")) return "Playlists";
        if (cn.equals("MovieActivity")) return "Movies";
        if (cn.equals("LiveActivity")) return "Live TV";
        if (cn.equals("SettingActivity")) return "Settings";
        if (cn.equals("CatchUpActivity")) return "Catch-up";
        if (cn.equals("MainActivity")) return "Starting";
        if (cn.equals("SportsWebActivity")) return "Sports Guide";
        if (cn.equals("GuideActivity")) return "Live TV";
        if (cn.equals("LiveChannelActivity")) return "Live TV";
        if (cn.equals("SeasonActivity")) return "Series";
        if (cn.equals("LiveMobileActivity")) return "Live TV";
        if (cn.equals("SeriesActivity")) return "Series";
        if (!cn.equals("PlayerActivity") && !cn.equals("PersonActivity") && !cn.equals("DetailsActivity")
                && !cn.equals("TrailerActivity") && !cn.equals("DiscoverActivity")) return "App";
        // Discover screens report the configured navigation title
        String stored = activity.getSharedPreferences("aio_panel", Context.MODE_PRIVATE).getString("discover_nav_title", "Discover");
        // A missing or empty stored title falls back to "Discover".
        return (stored != null && !stored.isEmpty()) ? stored : "Discover";
    }

    /**
     * For GuideActivity the result depends on the static guideFullscreen flag at call time.
     * Otherwise any name containing "Player" counts as play, so SeriesMobilePlayer and
     * PlayerActivity both give "play".
     */
    public static String sessionType(Activity activity) {
        String cn = activity.getClass().getSimpleName();
        if (cn.equals("GuideActivity")) return GuideActivity.guideFullscreen ? "play" : "browse";
        boolean playing = cn.contains("Player") || cn.equals("TrailerActivity")
                || cn.equals("LiveChannelActivity") || cn.equals("LiveChannelMobileActivity");
        return playing ? "play" : "browse";
    }

    @Override public void onActivityResumed(Activity a) {
        // Only the first resume, and a return after the idle task reported the app off, skip both
        // the unchanged-section return and the 10 s limit; a resume after another screen's pause
        // is a switch.
        boolean firstResume = this.away;
        this.away = false;
        this.currentActivity = a;
        String cn = a.getClass().getSimpleName();
        // The sports task is removed before it is posted, so repeated resumes leave one pending
        // run, 1.5 s after the latest resume.
        if ("SportsWebActivity".equals(cn)) {
            Initializer.sportsActivity = a;
            Aio.mainHandler.removeCallbacks(Initializer.sportsTask);
            Aio.mainHandler.postDelayed(Initializer.sportsTask, 1500);
        }
        Aio.mainHandler.removeCallbacks(this.idleRunnable);
        String section = sectionName(a);
        long now = System.currentTimeMillis();
        boolean sectionChanged = !section.equals(lastSection);
        // Returning here leaves the pending refresh post untouched, so staying in one section
        // keeps its original 60 s timer.
        if (!firstResume && !sectionChanged) return;
        Aio.mainHandler.removeCallbacks(this.reportRunnable);
        // Example: the last report was at T and a new section resumes at T+4000 ms. Since 4000 <
        // 10000, nothing is sent and lastSection keeps the old value, so the next resume in that
        // section still counts as a change.
        if (now - this.lastReportTime < 10_000 && !firstResume) {
            // Too soon after the last report; just re-arm
        } else {
            sendReport(sessionType(a), section);
        }
        // Posted on both branches, so the refresh timer restarts from this resume even when the
        // report was throttled.
        Aio.mainHandler.postDelayed(this.reportRunnable, 60_000);
    }

    @Override public void onActivityPaused(Activity a) {
        // Cleared only when the paused activity is the tracked one, so a late pause of an older
        // screen does not wipe a newer one.
        if (this.currentActivity == a) this.currentActivity = null;
        if (Initializer.sportsActivity == a) {
            Initializer.sportsActivity = null;
            Aio.mainHandler.removeCallbacks(Initializer.sportsTask);
        }
        Aio.mainHandler.removeCallbacks(this.idleRunnable);
        Aio.mainHandler.postDelayed(this.idleRunnable, 2000);
    }

    @Override public void onActivityCreated(Activity a, Bundle s) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
    @Override public void onActivityDestroyed(Activity a) {}

    public static String urlEncode(String s) {
        // Null becomes an empty string, and spaces become "+", so "Live TV" encodes as "Live+TV";
        // any encoding failure yields "".
        try { return URLEncoder.encode(s != null ? s : "", "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    public final void sendReport(String type, String section) {
        // Both fields are set on the calling thread before the worker starts, so a resume right
        // after sees the new section and time.
        this.lastSection = section;
        this.lastReportTime = System.currentTimeMillis();
        new Thread(new Task(this, type, (Object) section, 4)).start();
    }
}
