/*
 * Stand-in for the Ivory SDK (com.torverel.ivorysdk), which no registry serves: analytics events
 * (written to Logcat and kept in order), one-time listeners for its system events, the user's id
 * and the consent screens' texts. No analytics server is reached.
 */
package com.torverel.ivorysdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Ivory_Java {

  public static final Ivory_Java Instance = new Ivory_Java();

  public final AnalyticsModule Analytics = new AnalyticsModule();
  public final EventsModule Events = new EventsModule();
  public final UserProfileModule UserProfile = new UserProfileModule();

  public enum SystemEvents {
    PLATFORM_GDPR_ConsentGiven, PLATFORM_GDPR_StatusInitialized
  }

  public interface OneTimeListener {
    void invoke(String event, String data);
  }

  public static class AnalyticsModule {

    /** Every event logged, as {name, params JSON or null}, oldest first. */
    public final List<String[]> loggedEvents = new ArrayList<>();

    public synchronized void LogEvent(String name, String paramsJson) {
      Log.i("Ivory", name + " " + paramsJson);
      loggedEvents.add(new String[]{name, paramsJson});
    }

    public void LogEvent(String name) {
      LogEvent(name, null);
    }
  }

  public static class EventsModule {

    private final List<Object[]> listeners = new ArrayList<>();

    public synchronized void AddOneTimeListener(SystemEvents event, OneTimeListener listener) {
      listeners.add(new Object[]{event, listener});
    }

    /** Fires the event: each listener added for it runs once and is removed. */
    public void Emit(SystemEvents event, String data) {
      List<OneTimeListener> due = new ArrayList<>();
      synchronized (this) {
        for (Iterator<Object[]> it = listeners.iterator(); it.hasNext(); ) {
          Object[] entry = it.next();
          if (entry[0] == event) {
            due.add((OneTimeListener) entry[1]);
            it.remove();
          }
        }
      }
      for (OneTimeListener listener : due) {
        listener.invoke(event.name(), data);
      }
    }
  }

  public static class UserProfileModule {

    private final String userId = UUID.randomUUID().toString();

    public String GetUserId() {
      return userId;
    }
  }

  public static class ConsentHelper {

    public static String GetPrivacyCenterText() {
      return "Privacy center";
    }

    /** Opens the privacy policy in the browser. */
    public static void ShowPrivacyPolicyWebView() {
      Activity activity = PlatformHelper.Instance.GetActivity();
      if (activity == null) return;
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/privacy")));
      } catch (ActivityNotFoundException ignored) {
        // no browser
      }
    }
  }
}
