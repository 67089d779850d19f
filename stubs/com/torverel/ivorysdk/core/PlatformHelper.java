/*
 * Stand-in for the Ivory SDK's PlatformHelper, which no registry serves: the current activity,
 * user data (kept in the app's preferences) and the GDPR state. Without the SDK's location
 * service, every user is treated as subject to GDPR once the status has initialised.
 */
package com.torverel.ivorysdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class PlatformHelper {

  public static final PlatformHelper Instance = new PlatformHelper();

  public enum SubjectToGDPRStatus {
    Initializing, SubjectToGDPR, NotSubjectToGDPR
  }

  private SharedPreferences userData;
  private Activity activity;
  private SubjectToGDPRStatus status = SubjectToGDPRStatus.Initializing;

  /**
   * Starts the helper: it follows the resumed activity, and the GDPR status initialises on the
   * main thread right after.
   */
  public void Initialize(Application application) {
    userData = application.getSharedPreferences("ivory_user_data", Context.MODE_PRIVATE);
    status = SubjectToGDPRStatus.Initializing;
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override public void onActivityCreated(Activity a, Bundle b) {
        activity = a;
      }

      @Override public void onActivityStarted(Activity a) {
      }

      @Override public void onActivityResumed(Activity a) {
        activity = a;
      }

      @Override public void onActivityPaused(Activity a) {
      }

      @Override public void onActivityStopped(Activity a) {
      }

      @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {
      }

      @Override public void onActivityDestroyed(Activity a) {
        if (activity == a) activity = null;
      }
    });
    new Handler(Looper.getMainLooper()).post(() -> SetSubjectToGDPRStatus(SubjectToGDPRStatus.SubjectToGDPR));
  }

  /** Sets the status and, when it leaves Initializing, fires PLATFORM_GDPR_StatusInitialized. */
  public void SetSubjectToGDPRStatus(SubjectToGDPRStatus newStatus) {
    boolean initialized = status == SubjectToGDPRStatus.Initializing && newStatus != SubjectToGDPRStatus.Initializing;
    status = newStatus;
    if (initialized) {
      Ivory_Java.Instance.Events.Emit(Ivory_Java.SystemEvents.PLATFORM_GDPR_StatusInitialized, newStatus.name());
    }
  }

  public SubjectToGDPRStatus GetSubjectToGDPRStatus() {
    return status;
  }

  public void SetUserData(String key, boolean value) {
    userData.edit().putBoolean(key, value).apply();
  }

  public boolean HasGDPRConsent() {
    return userData != null && userData.getBoolean("has_gdpr_consent", false);
  }

  public Activity GetActivity() {
    return activity;
  }
}
