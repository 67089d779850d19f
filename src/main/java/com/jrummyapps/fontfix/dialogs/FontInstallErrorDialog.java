/*
 * A message-only alert whose OK button just dismisses it. It takes no arguments, so the same text
 * covers both install and restore failures.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.jrummyapps.fontfix.R;

/**
 * Tells that a font could not be installed or restored.
 */
public class FontInstallErrorDialog extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setMessage(R.string.dialog_message_font_install_error)
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
