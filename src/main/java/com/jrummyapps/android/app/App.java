/*
 * Static holder set once by init with the application, from which the context, a handler on the
 * main thread and this package's info and label are read. init must run before any getter, since
 * each reads the fields it sets.
 */
package com.jrummyapps.android.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.squareup.picasso.AppIconLoader;

/**
 * Process-wide access to the application context, the main-thread handler and this app's own
 * package information.
 */
public class App {

  private static Application application;
  private static Handler handler;

  public static void init(Application application) {
    App.application = application;
    // Bound to the main looper, so posts run on the main thread whatever thread calls init.
    handler = new Handler(Looper.getMainLooper());
    application.registerActivityLifecycleCallbacks(ActivityMonitor.getInstance());
    AppIconLoader.registerWithPicasso(application);
  }

  public static Context getContext() {
    return application;
  }

  public static Handler getHandler() {
    return handler;
  }

  public static PackageInfo getPackageInfo() {
    try {
      return application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      // The lookup is for this app's own package, so the checked exception is rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  public static String getAppLabel() {
    return application.getApplicationInfo().loadLabel(application.getPackageManager()).toString();
  }

  private App() {
    throw new AssertionError("no instances");
  }
}
