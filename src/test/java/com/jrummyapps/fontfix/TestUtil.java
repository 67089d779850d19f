package com.jrummyapps.fontfix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import fontcatalogue.CatalogueServer;
import fontcatalogue.DeviceFonts;

/** Runs the main looper until background work has made the condition true. */
public final class TestUtil {

  public static void await(BooleanSupplier condition) throws InterruptedException {
    boolean met = condition.getAsBoolean();
    for (int i = 0; i < 400 && !met; i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
      met = condition.getAsBoolean();
    }
    assertTrue(met);
  }

  /** The device's fonts and the catalogue server that the app is pointed at. */
  public static CatalogueServer startCatalogue(java.io.File apk) throws IOException {
    DeviceFonts.install();
    CatalogueServer server = CatalogueServer.start(0, apk);
    System.setProperty(com.jrummyapps.fontfix.utils.FontApi.PROPERTY_BASE_URL, server.getBaseUrl());
    return server;
  }

  private TestUtil() {
  }
}
