/*
 * Shown for the exclusive pack before it is owned. It shares the exclusive-fonts title and buy
 * button, with a pack-specific message, and buying starts the exclusive font pack purchase.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.Activity;

import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.utils.Monetize;

/**
 * The exclusive font pack, when it is tapped before it is bought.
 */
public class ExclusiveFontsPackDialog extends OfferDialog {

  public static void show(Activity activity) {
    new ExclusiveFontsPackDialog().show(activity.getFragmentManager(), "ExclusiveFontsPackDialog");
  }

  @Override int title() {
    return R.string.exclusive_fonts;
  }

  @Override CharSequence message() {
    return getString(R.string.dialog_message_exclusive_pack);
  }

  @Override int button() {
    return R.string.buy;
  }

  @Override void onBuy() {
    Monetize.purchaseExclusiveFontPack(getActivity());
  }
}
