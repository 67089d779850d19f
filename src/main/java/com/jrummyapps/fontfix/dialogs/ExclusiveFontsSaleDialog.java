/*
 * The sale version of the exclusive-fonts offer. Only its message differs, and buying starts the
 * same exclusive font pack purchase from the hosting activity.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.Activity;

import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.utils.Monetize;

/**
 * The exclusive fonts on sale.
 */
public class ExclusiveFontsSaleDialog extends OfferDialog {

  public static void show(Activity activity) {
    new ExclusiveFontsSaleDialog().show(activity.getFragmentManager(), "ExclusiveFontsSaleDialog");
  }

  @Override int title() {
    return R.string.exclusive_fonts;
  }

  @Override CharSequence message() {
    return getString(R.string.dialog_message_exclusive_fonts_sale);
  }

  @Override int button() {
    return R.string.buy;
  }

  @Override void onBuy() {
    Monetize.purchaseExclusiveFontPack(getActivity());
  }
}
