package com.jrummyapps.fontfix.flow;

import android.app.Activity;
import android.app.Application;

import com.jrummyapps.android.prefs.Prefs;

/**
 * When the subscription screen is offered: on a cold app open, and on a return to the app, each at
 * most once a day, the last time recorded in preferences.
 */
public class AppOpenFlowHelper {

  public static final AppOpenFlowHelper INSTANCE = new AppOpenFlowHelper();

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
   */
  static final long INTERVAL_MS = 24 * 60 * 60 * 1000L;
  static final String PREF_LAST_SHOWN_ON_APP_OPEN = "subscription_last_shown_on_app_open";
  static final String PREF_LAST_SHOWN_ON_APP_RESUME = "subscription_last_shown_on_app_resume";
  static final String PREF_APP_RESUMES = "app_resume_count";

  /** The app whose cold start was seen; its later starts are returns to the app. */
  private Application started;

  private AppOpenFlowHelper() {
  }

  private static boolean isDue(String key) {
    String last = Prefs.getInstance().get(key);
    // Times are epoch millis saved as decimal strings. Never recorded means due. A clock set back
    // stays not due until a day after the saved time.
    return last == null || System.currentTimeMillis() - Long.parseLong(last) >= INTERVAL_MS;
  }

  private static void record(String key) {
    Prefs.getInstance().save(key, Long.toString(System.currentTimeMillis()));
  }

  public boolean shouldDisplaySubscriptionOnAppOpen(Activity activity) {
    return isDue(PREF_LAST_SHOWN_ON_APP_OPEN);
  }

  public void onSubscriptionDisplayedOnAppOpen(Activity activity) {
    record(PREF_LAST_SHOWN_ON_APP_OPEN);
  }

  /**
   * Asked each time the app comes to the foreground. Due on a return to the app, not on the cold
   * start, and not the day it was shown on open.
   */
  public boolean shouldDisplaySubscriptionOnAppResume(Activity activity) {
    // The first call for an application counts as the cold start and returns false. started lives
    // only in memory, so each new process starts over.
    if (started != activity.getApplication()) {
      started = activity.getApplication();
      return false;
    }
    // Both the resume and the open showings must be a day old.
    return isDue(PREF_LAST_SHOWN_ON_APP_RESUME) && isDue(PREF_LAST_SHOWN_ON_APP_OPEN);
  }

  public void onAppResume(Activity activity) {
    Prefs.getInstance().increment(PREF_APP_RESUMES);
  }

  public void onSubscriptionDisplayedOnAppResume(Activity activity) {
    record(PREF_LAST_SHOWN_ON_APP_RESUME);
  }
}
