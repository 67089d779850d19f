/*
 * An indeterminate ProgressBar built with the platform's default progress bar style attribute, so
 * it spins instead of showing a value.
 */
package com.jrummyapps.android.widget.cpb;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A spinning circular progress indicator.
 */
public class CircularProgressBar extends ProgressBar {

  public CircularProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs, android.R.attr.progressBarStyle);
    setIndeterminate(true);
  }
}
