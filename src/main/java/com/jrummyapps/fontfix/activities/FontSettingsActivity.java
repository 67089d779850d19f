/*
 * Hosts AboutSettingsFragment as the screen's content. The fragment is added only on the first
 * create, since after a recreation the fragment manager restores the one already added, and adding
 * again would stack a duplicate.
 */
package com.jrummyapps.fontfix.activities;

import android.os.Bundle;

import com.jrummyapps.fontfix.activities.base.BaseActivity;
import com.jrummyapps.fontfix.fragments.AboutSettingsFragment;

/**
 * The settings screen: the install settings and the About entries (AboutSettingsFragment).
 */
public class FontSettingsActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction()
          .add(android.R.id.content, new AboutSettingsFragment())
          .commit();
    }
  }
}
