/*
 * Static purchase calls built on InAppBilling. The purchase methods start the store's flow for a
 * product id. The ownership checks query the store's set of owned products on every call, so they
 * store nothing themselves.
 */
package com.jrummyapps.fontfix.utils;

import android.app.Activity;

import com.jrummyapps.fontfix.utils.base.BaseMonetize;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchases, through the store's billing.
 */
public class Monetize extends BaseMonetize {

  public static void purchaseAdFree(Activity activity) {
    InAppBilling.getInstance().purchase(activity, PRODUCT_AD_FREE);
  }

  public static void purchaseExclusiveFontPack(Activity activity) {
    InAppBilling.getInstance().purchase(activity, PRODUCT_EXCLUSIVE_FONTS);
  }

  /** Buys a modern or playful pack, whose product is named after it ("modern_pack"). */
  public static void purchasePack(Activity activity, FontPackage pack) {
    // The same mapping onPurchaseResult uses: MODERN_PACK becomes "modern_pack", so a completed
    // purchase unlocks the same pack.
    InAppBilling.getInstance().purchase(activity, pack.name().toLowerCase());
  }

  public static boolean isAdFree() {
    return InAppBilling.getInstance().getOwnedProducts().contains(PRODUCT_AD_FREE);
  }

  public static boolean isExclusiveFontPackPurchased() {
    return InAppBilling.getInstance().getOwnedProducts().contains(PRODUCT_EXCLUSIVE_FONTS);
  }

  public static List<String> getOwnedPurchases() {
    // Copies the set into a new list, so changes the caller makes to it do not reach the store's
    // set.
    return new ArrayList<>(InAppBilling.getInstance().getOwnedProducts());
  }
}
