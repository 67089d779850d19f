/*
 * Recolours the title of an activity's support action bar by wrapping the current title in a
 * spannable with one colour span over its full length.
 */
package com.jrummyapps.android.radiant.tinting;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Tints an activity's system bars.
 */
public class SystemBarTint {

  private final Activity activity;

  public SystemBarTint(Activity activity) {
    this.activity = activity;
  }

  /** Colours the action bar's title, keeping its other spans (such as its typeface). */
  public void setActionBarTextColor(int color) {
    // Does nothing for activities that are not AppCompat, or that have no support action bar or no
    // title.
    if (!(activity instanceof AppCompatActivity)) return;
    ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
    if (actionBar == null || actionBar.getTitle() == null) return;
    // Copying the title into a SpannableString keeps the spans it already had; the new colour span
    // covers index 0 to its length.
    SpannableString title = new SpannableString(actionBar.getTitle());
    title.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    actionBar.setTitle(title);
  }
}
