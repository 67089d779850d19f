package com.jrummyapps.fontfix.utils.base;

/**
 * What the app sells, and the event of a purchase.
 */
public class BaseMonetize {

  /**
   * Owned products are found by these exact strings, so they must equal the store's product ids.
   */
  public static final String PRODUCT_AD_FREE = "ad_free";
  /** The exclusive font pack, which also unlocks the other packs. */
  public static final String PRODUCT_EXCLUSIVE_FONTS = "creativefabrica";

  /**
   * Posted on EventBus when a product was bought.
   */
  public static class PurchaseEvent {

    public final String productId;

    public PurchaseEvent(String productId) {
      this.productId = productId;
    }
  }
}
