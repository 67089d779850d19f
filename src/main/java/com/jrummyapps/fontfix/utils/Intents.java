package com.jrummyapps.fontfix.utils;

import android.content.Intent;

public class Intents {

  /** @return whether the intent is the launcher's: the main action in the launcher category. */
  public static boolean isActivityStartedFromLauncherIcon(Intent intent) {
    // A null intent gives false, so the result of getIntent() may be passed unchecked.
    return intent != null && Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER);
  }

  private Intents() {
    throw new AssertionError("no instances");
  }
}
