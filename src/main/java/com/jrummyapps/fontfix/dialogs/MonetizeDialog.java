/*
 * Fills OfferDialog's template with the remove-ads title, message and button, and buying starts
 * the ad-free purchase through Monetize.
 */
package com.jrummyapps.fontfix.dialogs;

import com.jrummyapps.fontfix.R;
import com.jrummyapps.fontfix.utils.Monetize;

/**
 * What is new, and the offer to remove ads.
 */
public class MonetizeDialog extends OfferDialog {

  @Override int title() {
    return R.string.remove_ads;
  }

  @Override CharSequence message() {
    return getString(R.string.dialog_message_remove_ads);
  }

  @Override int button() {
    return R.string.remove_ads;
  }

  @Override void onBuy() {
    Monetize.purchaseAdFree(getActivity());
  }
}
