/*
 * Decides when to ask for an e-mail address and keeps the answer in Prefs. initialize counts
 * sessions. The onboarding popup is offered once ever, and the in-app popup once after at least
 * five counted sessions; both appear only while no address is stored. Each shown-flag is saved
 * before its dialog appears, so closing or losing the dialog never brings it back. Only input that
 * matches the platform's e-mail pattern is stored.
 */
package com.jrummyapps.fontfix.emailcollection;

import android.app.Activity;
import android.app.Application;
import android.util.Patterns;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.util.ResUtils;
import com.jrummyapps.fontfix.R;

import java.util.concurrent.Callable;

/**
 * Asks for the user's e-mail address: once on the first start (onboarding), and again after some
 * sessions while none was given. The address is kept in preferences.
 */
public class EmailCollectionHelper {

  static final String PREF_SESSIONS = "email_collection_sessions";
  static final String PREF_EMAIL = "collected_email";
  static final String PREF_ONBOARDING_SHOWN = "email_onboarding_popup_shown";
  static final String PREF_IN_APP_SHOWN = "email_in_app_popup_shown";
  static final int SESSIONS_BEFORE_IN_APP_POPUP = 5;

  public static void initialize(Application application) {
    // Each call adds one to the stored count, which maybeShowInAppPopupTiedToSessions compares
    // with SESSIONS_BEFORE_IN_APP_POPUP.
    Prefs.getInstance().increment(PREF_SESSIONS);
  }

  /** Shows the popup once; the callback runs when it is closed, or at once when it is not shown. */
  public static void maybeShowOnboardingPopup(Activity activity, Callable<Void> callback) {
    // When the popup was already shown or an address is stored, the popup is skipped but the
    // callback still runs, so the caller's flow goes on.
    if (Prefs.getInstance().get(PREF_ONBOARDING_SHOWN, false) || Prefs.getInstance().get(PREF_EMAIL) != null) {
      call(callback);
      return;
    }
    Prefs.getInstance().save(PREF_ONBOARDING_SHOWN, true);
    show(activity, callback);
  }

  public static void maybeShowInAppPopupTiedToSessions(Activity activity) {
    Prefs prefs = Prefs.getInstance();
    if (prefs.get(PREF_EMAIL) == null && !prefs.get(PREF_IN_APP_SHOWN, false)
        && prefs.get(PREF_SESSIONS, 0) >= SESSIONS_BEFORE_IN_APP_POPUP) {
      prefs.save(PREF_IN_APP_SHOWN, true);
      show(activity, null);
    }
  }

  private static void show(Activity activity, Callable<Void> callback) {
    EditText input = new EditText(activity);
    input.setHint(R.string.email_hint);
    int padding = ResUtils.dpToPx(20f);
    input.setPadding(padding, input.getPaddingTop(), padding, input.getPaddingBottom());
    new AlertDialog.Builder(activity)
        .setTitle(R.string.email_popup_title)
        .setMessage(R.string.email_popup_message)
        .setView(input)
        .setNegativeButton(R.string.no_thanks, null)
        .setPositiveButton(R.string.subscribe, (dialog, which) -> {
          // Surrounding spaces are trimmed; input that is empty or does not match is dropped
          // without notice, and the dialog still closes.
          String email = input.getText().toString().trim();
          if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Prefs.getInstance().save(PREF_EMAIL, email);
          }
        })
        .setOnDismissListener(dialog -> call(callback))
        .show();
  }

  private static void call(Callable<Void> callback) {
    if (callback == null) return;
    try {
      callback.call();
    } catch (Exception e) {
      // The dismiss listener cannot throw checked exceptions, so the callback's exception is
      // rethrown wrapped as unchecked.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Throws even when the constructor is reached by reflection, so the class only offers its static
   * methods.
   */
  private EmailCollectionHelper() {
    throw new AssertionError("no instances");
  }
}
