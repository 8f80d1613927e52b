package com.fenvozo.glass;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Back on the sports screen after a channel was picked for an event, the picker for that event
 * opens again so another channel can be tried.
 */
public class SportsResumeHook implements Application.ActivityLifecycleCallbacks {
  @Override public void onActivityResumed(Activity a) {
    SportsEvent e = SportsChannelMatcher.lastEvent;
    if (e == null || !"SportsWebActivity".equals(a.getClass().getSimpleName())) return;
    SportsChannelMatcher.lastEvent = null;
    SportsChannelMatcher.onSportsEventClicked(a, e);
  }

  @Override public void onActivityCreated(Activity a, Bundle s) {}
  @Override public void onActivityStarted(Activity a) {}
  @Override public void onActivityPaused(Activity a) {}
  @Override public void onActivityStopped(Activity a) {}
  @Override public void onActivitySaveInstanceState(Activity a, Bundle s) {}
  @Override public void onActivityDestroyed(Activity a) {}
}
