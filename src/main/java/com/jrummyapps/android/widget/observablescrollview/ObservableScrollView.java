package com.jrummyapps.android.widget.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling others follow through View.setOnScrollChangeListener.
 */
public class ObservableScrollView extends ScrollView {

  public ObservableScrollView(Context context, AttributeSet attrs) {
    // This adds nothing to ScrollView: scroll listeners go through the platform callback.
    super(context, attrs);
  }
}
