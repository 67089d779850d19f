/*
 * Tracks the last resumed activity through the platform's lifecycle callbacks, holding it only
 * weakly so it can still be garbage-collected; every other callback does nothing.
 */
package com.jrummyapps.android.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity that is in the foreground; {@link App#init} registers it for the
 * application's activity lifecycle callbacks.
 */
public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {

  private static final ActivityMonitor INSTANCE = new ActivityMonitor();

  public static ActivityMonitor getInstance() {
    return INSTANCE;
  }

  private WeakReference<Activity> current = new WeakReference<>(null);

  public Activity getCurrentActivity() {
    return current.get();
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    // A resume replaces the held activity, so it stays the most recently resumed one even while
    // paused or stopped.
    current = new WeakReference<>(activity);
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Cleared only when the destroyed activity is the one held: if A resumes, then B, then A is
    // destroyed, B stays.
    if (current.get() == activity) {
      current = new WeakReference<>(null);
    }
  }
}
