/*
 * Gates a caller-supplied action behind GDPR consent, using the platform helper's consent state.
 * startConsentProcess runs the callback at once when consent is already recorded or the user is
 * not subject to GDPR. While the status is still Initializing, it waits for the status-initialized
 * event and decides then. Otherwise it goes to requestConsent, which arms a listener on the
 * consent-given event and then shows a non-cancelable dialog; the dialog's positive button records
 * consent and runs the callback.
 */
package com.jrummyapps.fontfix.ads;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jrummyapps.fontfix.R;
import com.torverel.ivorysdk.core.Ivory_Java;
import com.torverel.ivorysdk.core.PlatformHelper;

public abstract class ConsentHelper {

    private static final String TAG = "ConsentHelper";

    public interface ConsentCallback {
        void invoke();
    }

    /**
     * Stores the consent flag under "has_gdpr_consent" before running the callback, so the stored
     * state is already set when the caller's action runs.
     */
    private static void onConsentGiven(ConsentCallback callback) {
        Log.d(TAG, "onConsentGiven");
        PlatformHelper.Instance.SetUserData("has_gdpr_consent", true);
        callback.invoke();
    }

    /**
     * The listener is added before the dialog is shown, so the callback can still be reached
     * through the consent-given event when showConsentDialog returns early for lack of an
     * activity. The dialog's button reaches it separately through onConsentGiven.
     */
    private static void requestConsent(ConsentCallback callback) {
        Log.d(TAG, "requestConsent");
        Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.PLATFORM_GDPR_ConsentGiven, (evt, data) -> {
            Log.d(TAG, "requestConsent > GDPR_ConsentGiven");
            callback.invoke();
        });

        showConsentDialog(callback);
    }

    private static void showConsentDialog(ConsentCallback callback) {
        Log.d(TAG, "showConsentDialog");

        Context context = PlatformHelper.Instance.GetActivity();
        // With no activity, nothing is shown and the callback depends on the event listener alone.
        if (context == null) {
            return;
        }

        // The HTML message is parsed with the legacy flag on API 24 and up, and with the older
        // one-argument overload below that. setCancelable(false) leaves the positive button as the
        // only way to close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.gdpr_dialog_title)
                .setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        Html.fromHtml(context.getString(R.string.gdpr_dialog_conset_msg), Html.FROM_HTML_MODE_LEGACY) :
                        Html.fromHtml(context.getString(R.string.gdpr_dialog_conset_msg)))
                .setPositiveButton(R.string.gdpr_dialog_postivie_btn, (dialogInterface, which) -> onConsentGiven(callback))
                .setCancelable(false)
                .show();

        // Make links in the consent message clickable
        TextView messageText = dialog.findViewById(android.R.id.message);
        if (messageText != null)
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static void startConsentProcess(ConsentCallback callback) {
        if (PlatformHelper.Instance.HasGDPRConsent()) {
            Log.d(TAG, "startConsentProcess: has consent");

            callback.invoke();
            return;
        }

        // Any status other than Initializing or SubjectToGDPR falls to the default branch and is
        // treated as accepted.
        switch (PlatformHelper.Instance.GetSubjectToGDPRStatus()) {
            case Initializing: {
                Log.d(TAG, "startConsentProcess: GDPR status: Initializing");

                Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.PLATFORM_GDPR_StatusInitialized, (event, data) -> {
                    Log.d(TAG, "startConsentProcess: GDPR status: Initialized");

                    // The status is read again inside the listener, after initialization, rather
                    // than reusing the value the switch saw.
                    if (PlatformHelper.Instance.GetSubjectToGDPRStatus() == PlatformHelper.SubjectToGDPRStatus.SubjectToGDPR) {
                        Log.d(TAG, "startConsentProcess: GDPR status: Initialized: SubjectToGDPR > requestConsent");

                        requestConsent(callback);
                    } else {
                        Log.d(TAG, "startConsentProcess: GDPR status: Initialized: NOT SubjectToGDPR");

                        callback.invoke();
                    }
                });

                break;
            }
            case SubjectToGDPR: {
                Log.d(TAG, "startConsentProcess: GDPR status: SubjectToGDPR > requestConsent");
                requestConsent(callback);
                break;
            }
            default:
                Log.d(TAG, "startConsentProcess: default-consider accepted");
                callback.invoke();
        }
    }
}
