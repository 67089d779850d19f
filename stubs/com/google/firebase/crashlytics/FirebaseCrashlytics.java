/*
 * Stand-in for Firebase Crashlytics, which cannot be had here: it keeps the custom keys and the
 * recorded exceptions in memory and writes them to Logcat. Nothing is sent anywhere.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {

  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
  private static final String TAG = "Crashlytics";

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  /**
   * The real Crashlytics exposes neither custom keys nor recorded exceptions like this.
   */
  public final Map<String, String> customKeys = new LinkedHashMap<>();
  public final List<Throwable> recordedExceptions = new ArrayList<>();

  public synchronized void setCustomKey(String key, String value) {
    customKeys.put(key, value);
  }

  public synchronized void setCustomKey(String key, int value) {
    customKeys.put(key, Integer.toString(value));
  }

  public synchronized void recordException(Throwable throwable) {
    if (throwable == null) {
      Log.w(TAG, "recordException called with null");
      return;
    }
    Log.w(TAG, "Non-fatal: " + customKeys, throwable);
    recordedExceptions.add(throwable);
  }
}
