package com.jrummyapps.fontfix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.util.function.BooleanSupplier;

import fontcatalogue.CatalogueServer;
import fontcatalogue.DeviceFonts;

/** Runs the main looper until background work has made the condition true. */
public final class TestUtil {

  /**
   * Checks once, then up to 400 times: sleep 25 ms, idle the main looper so posted callbacks run,
   * check again. That is about 10 s in all before the assertion fails. The condition is evaluated
   * on the test thread.
   */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    boolean met = condition.getAsBoolean();
    for (int i = 0; i < 400 && !met; i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
      met = condition.getAsBoolean();
    }
    assertTrue(met);
  }

  /**
   * Starts the worker while holding the lock that it waits on, and returns, still holding it,
   * once the worker is blocked on it.
   */
  public static void startBlockedOn(Thread worker, Object lock) throws InterruptedException {
    // A daemon thread cannot keep the JVM alive if it never gets the lock.
    worker.setDaemon(true);
    worker.start();
    LockInfo blocker;
    do {
      Thread.sleep(5);
      // getLockInfo names the object the thread is blocked or waiting on. The loop ends only when
      // that is this lock, so it spins forever if the worker never blocks on it.
      blocker = ManagementFactory.getThreadMXBean().getThreadInfo(worker.getId()).getLockInfo();
    } while (blocker == null || blocker.getIdentityHashCode() != System.identityHashCode(lock));
  }

  /** The device's fonts and the catalogue server that the app is pointed at. */
  public static CatalogueServer startCatalogue(java.io.File apk) throws IOException {
    // The device fonts are installed before the server starts. Port 0 picks a free port, and the
    // system property points FontApi at that server.
    DeviceFonts.install();
    CatalogueServer server = CatalogueServer.start(0, apk);
    System.setProperty(com.jrummyapps.fontfix.utils.FontApi.PROPERTY_BASE_URL, server.getBaseUrl());
    return server;
  }

  private TestUtil() {
  }
}
