/*
 * Builds an AlertDialog from four hooks that each subclass supplies: the title and button string
 * resources, the message text, and the action for the positive button. Cancel has no listener and
 * only closes the dialog.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A dialog that offers something to buy; its button buys it through Monetize.
 */
abstract class OfferDialog extends DialogFragment {

  abstract int title();

  abstract CharSequence message();

  abstract int button();

  /**
   * Runs on the positive button click.
   */
  abstract void onBuy();

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setTitle(title())
        .setMessage(message())
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(button(), (dialog, which) -> onBuy())
        .create();
  }
}
