package com.jrummyapps.fontfix.ads;

import android.app.Activity;

import com.jrummyapps.fontfix.utils.Monetize;

/**
 * Where the app would show ads. No ad network is had here, so no ad is ever shown: the hooks do
 * nothing and the font size callback runs at once.
 */
public class AdsManager {

  /** @return false once the user is ad-free. */
  public static boolean canShowAds() {
    return !Monetize.isAdFree();
  }

  public static void initialize() {
  }

  public static void onAppOpenSubscriptionDismissed(Activity activity) {
  }

  /** Runs the callback (after an ad, where one could be shown). */
  public static void onFontSizeClicked(Runnable callback) {
    // The callback runs at once, on the caller's thread.
    callback.run();
  }

  public static void onFontListFiltered() {
  }

  public static void onFontListSorted() {
  }

  private AdsManager() {
    // Throwing keeps even reflection from making an instance.
    throw new AssertionError("no instances");
  }
}
