/*
 * Hands a runnable to AsyncTask's shared thread pool, so it runs off the caller's thread.
 */
package com.jrummyapps.android.util;

import android.os.AsyncTask;

public class ThreadUtils {

  public static void runOnBackgroundThread(Runnable runnable) {
    AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
  }

  private ThreadUtils() {
    throw new AssertionError("no instances");
  }
}
