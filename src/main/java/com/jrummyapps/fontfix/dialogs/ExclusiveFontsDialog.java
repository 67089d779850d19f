/*
 * Fills OfferDialog with the general exclusive-fonts pitch. Its buy button starts the exclusive
 * font pack purchase from the hosting activity.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.Activity;

import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.utils.Monetize;

/**
 * The promotion of the exclusive fonts.
 */
public class ExclusiveFontsDialog extends OfferDialog {

  public static void show(Activity activity) {
    new ExclusiveFontsDialog().show(activity.getFragmentManager(), "ExclusiveFontsDialog");
  }

  @Override int title() {
    return R.string.exclusive_fonts;
  }

  @Override CharSequence message() {
    return getString(R.string.dialog_message_exclusive_fonts);
  }

  @Override int button() {
    return R.string.buy;
  }

  @Override void onBuy() {
    Monetize.purchaseExclusiveFontPack(getActivity());
  }
}
