package com.jrummyapps.android.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NetworkUtils {

  /** A pool for network work, wider than the CPU count since such work mostly waits. */
  public static final Executor LARGE_THREAD_POOL_EXECUTOR;

  static {
    // Core and maximum sizes are equal and the queue is unbounded, so at most 16 threads run and
    // further tasks wait.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(16, 16, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // Idle threads end after 30 seconds, so an unused pool holds no threads.
    executor.allowCoreThreadTimeOut(true);
    LARGE_THREAD_POOL_EXECUTOR = executor;
  }

  private NetworkUtils() {
    throw new AssertionError("no instances");
  }
}
