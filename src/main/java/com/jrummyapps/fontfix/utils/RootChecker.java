package com.jrummyapps.fontfix.utils;

import android.os.AsyncTask;

import com.jrummyapps.android.roottools.RootTools;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Asks for root in the background when the app starts, so that the superuser prompt comes before
 * the first install.
 */
public class RootChecker {

  private static final Executor BACKUP_EXECUTOR = Executors.newSingleThreadExecutor();
  private static final Runnable CHECK = () -> {
    if (RootTools.isRootAvailable()) {
      // The answer is not used; the call is made for the superuser prompt it brings up.
      RootTools.isAccessGiven();
    }
  };

  /** @throws java.util.concurrent.RejectedExecutionException when the pool takes no more work */
  public static void execute() {
    AsyncTask.THREAD_POOL_EXECUTOR.execute(CHECK);
  }

  public static void executeOnBackupExecutor() {
    // One thread, so checks queued here run one after another; for when the shared pool takes no
    // more work.
    BACKUP_EXECUTOR.execute(CHECK);
  }

  private RootChecker() {
    throw new AssertionError("no instances");
  }
}
