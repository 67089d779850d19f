/*
 * Application subclass that sets up app-wide services when the process starts, then watches
 * activity lifecycles. onCreate initializes the app helper, logging, consent, remote config and
 * email collection, and tags crash reports with build values. It also registers one shared event
 * subscriber that turns each install request event into a background font install. A lifecycle
 * callback counts started activities; when the count goes from zero to one outside a configuration
 * change, it may show the ad-free purchase flow. Messages above info level that are logged through
 * Jot go to Crashlytics only when performance consent is granted.
 */
package com.jrummyapps.fontfix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.multidex.MultiDex;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jrummyapps.android.BaseApp;
import com.jrummyapps.android.app.App;
import com.jrummyapps.android.util.Jot;
import com.jrummyapps.fontfix.ads.AdsManager;
import com.jrummyapps.fontfix.emailcollection.EmailCollectionHelper;
import com.jrummyapps.fontfix.events.RequestInstallFontEvent;
import com.jrummyapps.fontfix.flow.AppOpenFlowHelper;
import com.jrummyapps.fontfix.remoteconfig.RemoteConfig;
import com.jrummyapps.fontfix.utils.CustomDialogHelper;
import com.jrummyapps.fontfix.utils.FontInstaller;
import com.jrummyapps.fontfix.utils.IvoryHelper;
import com.jrummyapps.fontfix.utils.Monetize;

import io.torverel.commons.android.logs.MM_LogsHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainApp extends BaseApp {

  /**
   * Number of activities currently started. It rises in onActivityStarted and falls in
   * onActivityStopped, so a value of 1 right after an increment means the app came back from
   * having no started activity.
   */
  private int activityReferences = 0;
  /**
   * Taken from the most recently stopped activity; true when that stop was part of a rotation or
   * other configuration change, so the restart that follows is not treated as a return to the app.
   */
  private boolean isActivityChangingConfigurations = false;

  private final static String READY_TO_BUY = "ready_to_buy";

  @Override
  public void onCreate() {
    super.onCreate();

    App.init(this);

    // The logger is added before the later initializers, so anything they log through Jot can
    // already reach CrashlyticsLogger.
    Jot.add(new CrashlyticsLogger());

    IvoryHelper.initializeIvory(this);
    RemoteConfig.init();
    EmailCollectionHelper.initialize(this);
    FirebaseCrashlytics.getInstance().setCustomKey("GIT_SHA", BuildConfig.GIT_SHA);
    FirebaseCrashlytics.getInstance().setCustomKey("BUILD_TIME", BuildConfig.BUILD_TIME);

    CustomDialogHelper.appLaunched(this);
    setupCrashLogs();
    observeActivityLifecycle();
    // EventBus throws when the same subscriber is registered twice, so registration happens only
    // when it is missing.
    if (!EventBus.getDefault().isRegistered(InstallRequests.INSTANCE)) {
      EventBus.getDefault().register(InstallRequests.INSTANCE);
    }
  }

  /** Runs a FontInstaller for each install request (from the install dialog). */
  public static final class InstallRequests {

    /**
     * Single shared subscriber, so each RequestInstallFontEvent it receives starts one
     * FontInstaller.
     */
    static final InstallRequests INSTANCE = new InstallRequests();

    @Subscribe
    public void onEvent(RequestInstallFontEvent event) {
      new FontInstaller(event).runInBackground();
    }
  }

  private void setupCrashLogs() {
    MM_LogsHelper.setupCrashLogs(this, true);
    MM_LogsHelper.addLogMessage(this, "MainApp", "Starting new session");
    MM_LogsHelper.saveLogs(this);
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs right after the base context is attached and before onCreate, so classes in secondary
    // dex files can be loaded once onCreate starts.
    MultiDex.install(base);
  }

  static final class CrashlyticsLogger
      extends Jot.Logger {

    private static final String CRASHLYTICS_KEY_PRIORITY = "priority";
    private static final String CRASHLYTICS_KEY_TAG = "tag";
    private static final String CRASHLYTICS_KEY_MESSAGE = "message";

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
      // Debug, info and verbose messages are dropped; every other priority, such as warn or error,
      // is forwarded when consent allows.
      switch (priority) {
        case android.util.Log.DEBUG:
        case android.util.Log.INFO:
        case android.util.Log.VERBOSE:
          break;

        default:
          // Without performance consent nothing reaches Crashlytics, not even the custom keys.
          if (!IvoryHelper.hasPerformanceConsent()) {
            break;
          }

          // These keys are overwritten on each call, so they hold only the latest forwarded
          // message's priority, tag and text.
          FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_PRIORITY, priority);
          FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_TAG, tag);
          FirebaseCrashlytics.getInstance().setCustomKey(CRASHLYTICS_KEY_MESSAGE, message);

          // With no Throwable, a new Exception carrying the message is recorded, so message-only
          // logs still show up as non-fatal reports.
          if (t == null) {
            FirebaseCrashlytics.getInstance().recordException(new Exception(message));
          } else {
            FirebaseCrashlytics.getInstance().recordException(t);
          }
          break;
      }
    }
  }


  private void observeActivityLifecycle() {
    registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      }

      @Override
      public void onActivityStarted(Activity activity) {
        if (activity == null) return;

        activityReferences++;

        // Only the first started activity counts as a resume. Going from activity A to B starts B
        // while A is still started, so the count goes from 1 to 2 and no resume flow runs.
        if ((activityReferences == 1) && !isActivityChangingConfigurations
            && AppOpenFlowHelper.INSTANCE.shouldDisplaySubscriptionOnAppResume(activity)) {
          if (AdsManager.canShowAds() && IvoryHelper.isConsentProcessCompleted()) {
            AppOpenFlowHelper.INSTANCE.onAppResume(activity);
            Monetize.purchaseAdFree(activity);
            // One second after the purchase flow starts, the subscription is recorded as displayed
            // on the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
              AppOpenFlowHelper.INSTANCE.onSubscriptionDisplayedOnAppResume(activity);
            }, 1000);
          }
        }
      }

      @Override
      public void onActivityResumed(Activity activity) {
      }

      @Override
      public void onActivityPaused(Activity activity) {
      }

      @Override
      public void onActivityStopped(Activity activity) {
        if (activity == null) return;

        // Read before the decrement, so the next start can tell a configuration-change restart
        // from a real return to the app.
        isActivityChangingConfigurations = activity.isChangingConfigurations();
        activityReferences--;
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
      }
    });
  }
}
