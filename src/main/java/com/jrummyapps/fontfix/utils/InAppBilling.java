/*
 * Connects the app to BillingStore through one shared instance. initialize registers it as a
 * listener, destroy removes it, and purchase and getOwnedProducts pass straight through to the
 * store. When the store reports a completed purchase, a product id equal to a FontPackage's
 * lower-cased name sets that pack's purchased preference, and then both events are posted on
 * EventBus.
 */
package com.jrummyapps.fontfix.utils;

import android.app.Activity;

import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.fontfix.events.ProductPurchasedEvent;
import com.jrummyapps.fontfix.utils.base.BaseMonetize;

import org.greenrobot.eventbus.EventBus;

import java.util.Set;

import billingstore.BillingStore;

/**
 * The connection to the store's billing, for the list screen's lifetime. A bought product posts
 * {@link BaseMonetize.PurchaseEvent} and {@link ProductPurchasedEvent}; a bought pack unlocks it.
 */
public class InAppBilling implements BillingStore.Listener {

  private static final InAppBilling INSTANCE = new InAppBilling();

  public static InAppBilling getInstance() {
    return INSTANCE;
  }

  private boolean connected;

  public synchronized void initialize(Activity activity) {
    // The flag keeps repeated initialize calls from adding the listener twice; destroy clears it,
    // so the next initialize registers again.
    if (!connected) {
      BillingStore.getInstance().addListener(this);
      connected = true;
    }
  }

  public synchronized void destroy() {
    BillingStore.getInstance().removeListener(this);
    connected = false;
  }

  public void purchase(Activity activity, String productId) {
    BillingStore.getInstance().launchPurchaseFlow(activity, productId);
  }

  public Set<String> getOwnedProducts() {
    return BillingStore.getInstance().getOwnedProducts();
  }

  @Override
  public void onPurchaseResult(String productId, boolean purchased) {
    // A purchase that did not complete posts no event.
    if (!purchased) return;
    for (FontPackage pack : FontPackage.values()) {
      // For example, "modern_pack" matches MODERN_PACK and sets "modern_pack_purchased". The
      // exclusive-fonts product id matches no pack name, so it only posts the events.
      if (productId.equals(pack.name().toLowerCase())) {
        Prefs.getInstance().save(pack.getKeyIsPurchased(), true);
      }
    }
    EventBus.getDefault().post(new BaseMonetize.PurchaseEvent(productId));
    EventBus.getDefault().post(new ProductPurchasedEvent());
  }
}
