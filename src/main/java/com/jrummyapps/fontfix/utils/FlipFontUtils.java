package com.jrummyapps.fontfix.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.jrummyapps.android.app.App;

/**
 * Helpers for FlipFont, the font system of some devices (Samsung's among them).
 */
public class FlipFontUtils {

  public static final String FLIPFONT_PACKAGE = "com.monotype.android.font.foundation";

  /** @return whether the device has FlipFont. */
  public static boolean isFlipFontSupported() {
    try {
      // getPackageInfo throws NameNotFoundException when the package is not installed, so its
      // presence is the test.
      App.getContext().getPackageManager().getPackageInfo(FLIPFONT_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /** @return the display settings, where FlipFont fonts are chosen. */
  public static Intent getFlipFontIntent(Activity activity) {
    return new Intent(Settings.ACTION_DISPLAY_SETTINGS);
  }

  /** @return the system's font size settings, or null when the device has none. */
  public static Intent getFontSizeIntent() {
    Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
    // An empty query means no activity handles the intent; returning null lets callers skip it
    // instead of startActivity throwing ActivityNotFoundException.
    boolean resolves = !App.getContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    return resolves ? intent : null;
  }

  private FlipFontUtils() {
    throw new AssertionError("no instances");
  }
}
