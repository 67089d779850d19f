package com.jrummyapps.android.preferences.fragments;

import android.app.Activity;
import android.preference.PreferenceFragment;

/**
 * An app's About screen.
 */
public abstract class AboutPreferenceFragment extends PreferenceFragment {

  /**
   * Implemented by the activity or the application that shows its own easter egg when the version
   * is tapped seven times.
   */
  public interface EasterEggCallback {

    void onRequestEgg(Activity activity, int timesUnlocked);
  }
}
