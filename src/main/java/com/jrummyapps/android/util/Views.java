/*
 * Returns the decor view of the activity's window, the root above its content, cast to ViewGroup.
 */
package com.jrummyapps.android.util;

import android.app.Activity;
import android.view.ViewGroup;

public class Views {

  /**
   * @return the activity's window root view.
   */
  public static ViewGroup getRootView(Activity activity) {
    return (ViewGroup) activity.getWindow().getDecorView();
  }

  private Views() {
    throw new AssertionError("no instances");
  }
}
