package com.jrummyapps.fontfix.utils;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.jrummyapps.fontfix.ads.ConsentHelper;
import com.torverel.ivorysdk.core.PlatformHelper;

import java.util.concurrent.Callable;

/**
 * The Ivory SDK's start and the consent it gathers.
 */
public class IvoryHelper {

  private static final String TAG = "IvoryHelper";
  /**
   * Volatile so a read on any thread sees the write made in the consent callback.
   */
  private static volatile boolean consentProcessCompleted;

  public static void initializeIvory(Application application) {
    // Reset so a new start reports the process as not completed until this run's consent finishes.
    consentProcessCompleted = false;
    PlatformHelper.Instance.Initialize(application);
  }

  /** @return whether crash and performance data may be collected: consent was given, or none is needed. */
  public static boolean hasPerformanceConsent() {
    return PlatformHelper.Instance.HasGDPRConsent()
        || PlatformHelper.Instance.GetSubjectToGDPRStatus() == PlatformHelper.SubjectToGDPRStatus.NotSubjectToGDPR;
  }

  public static boolean isConsentProcessCompleted() {
    return consentProcessCompleted;
  }

  /**
   * Runs the consent process (the dialog, when consent is due), then the callback.
   */
  public static void requestConsentAndInitializeModules(Context context, Callable<Void> callback) {
    ConsentHelper.startConsentProcess(() -> {
      // Set before the callback runs, so the callback and what it starts see the process as done,
      // and it stays set if the callback throws.
      consentProcessCompleted = true;
      try {
        callback.call();
      } catch (Exception e) {
        Log.e(TAG, "Error after the consent process", e);
      }
    });
  }

  private IvoryHelper() {
    throw new AssertionError("no instances");
  }
}
