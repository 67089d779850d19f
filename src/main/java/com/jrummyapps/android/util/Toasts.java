/*
 * Shows short toasts through App's context, so no activity is needed; the resource overload
 * resolves the string, then delegates.
 */
package com.jrummyapps.android.util;

import android.widget.Toast;

import com.jrummyapps.android.app.App;

/**
 * Short toasts through the app context.
 */
public class Toasts {

  public static void show(String message) {
    Toast.makeText(App.getContext(), message, Toast.LENGTH_SHORT).show();
  }

  public static void show(int resId) {
    show(App.getContext().getString(resId));
  }

  private Toasts() {
    throw new AssertionError("no instances");
  }
}
