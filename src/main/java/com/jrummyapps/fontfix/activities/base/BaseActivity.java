package com.jrummyapps.fontfix.activities.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jrummyapps.android.radiant.Radiant;

/**
 * The app's screens: themed by {@link #getThemeResId()} before their content is made.
 */
public abstract class BaseActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme must be set before super.onCreate, where AppCompat reads it. Subclasses change the
    // theme by overriding getThemeResId.
    setTheme(getThemeResId());
    super.onCreate(savedInstanceState);
  }

  public Radiant getRadiant() {
    return Radiant.getInstance(this);
  }

  /** The theme the screen is made with. */
  public int getThemeResId() {
    return getRadiant().getActionBarTheme();
  }
}
