/*
 * Fills OfferDialog's title, message and button with the upgrade texts. Buying starts the ad-free
 * purchase from the hosting activity.
 */
package com.jrummyapps.fontfix.dialogs;

import android.app.Activity;

import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.utils.Monetize;

/**
 * The offer to upgrade: no ads.
 */
public class DialogCustomizableUpgrade extends OfferDialog {

  public static void show(Activity activity) {
    // The tag names the fragment in the activity's fragment manager.
    new DialogCustomizableUpgrade().show(activity.getFragmentManager(), "DialogCustomizableUpgrade");
  }

  @Override int title() {
    return R.string.upgrade;
  }

  @Override CharSequence message() {
    return getString(R.string.dialog_message_remove_ads);
  }

  @Override int button() {
    return R.string.upgrade;
  }

  @Override void onBuy() {
    Monetize.purchaseAdFree(getActivity());
  }
}
