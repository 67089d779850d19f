/*
 * Offers a reboot after a system font change: Later just closes the dialog, and Reboot asks the
 * PowerManager to restart the device.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import com.jrummyapps.android.util.Toasts;
import com.jrummyapps.fontfix.R;

/**
 * Asks to reboot after a system font changed, and reboots through the PowerManager.
 */
public class RebootPromptDialog extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.reboot)
        .setMessage(R.string.dialog_message_reboot_prompt)
        .setNegativeButton(R.string.later, null)
        .setPositiveButton(R.string.reboot, (dialog, which) -> {
          // PowerManager.reboot requires the REBOOT permission and throws SecurityException
          // without it; reboot(null) passes no reboot reason.
          try {
            ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).reboot(null);
          } catch (SecurityException e) {
            // A denied reboot shows a toast instead of crashing, and the dialog closes as usual.
            Toasts.show(R.string.reboot_failed);
          }
        })
        .create();
  }
}
