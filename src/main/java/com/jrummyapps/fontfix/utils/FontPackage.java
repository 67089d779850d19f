package com.jrummyapps.fontfix.utils;

import com.jrummyapps.fontfix.R;

/**
 * The font packs the list's header offers, each with the names of its fonts.
 */
public enum FontPackage {
  /**
   * The lower-cased constant name is the store product id ("modern_pack"), so renaming a constant
   * changes which purchase it matches.
   */
  MODERN_PACK(R.array.modern_pack_fonts, "modern_pack_purchased"),
  PLAYFUL_PACK(R.array.playful_pack_fonts, "playful_pack_purchased"),
  EXCLUSIVE_PACK(R.array.exclusive_pack_fonts, "exclusive_pack_purchased");

  private final int fontsListRes;
  private final String keyIsPurchased;

  FontPackage(int fontsListRes, String keyIsPurchased) {
    this.fontsListRes = fontsListRes;
    this.keyIsPurchased = keyIsPurchased;
  }

  /** The string-array of the pack's font names. */
  public int getFontsListRes() {
    return fontsListRes;
  }

  /** The preference that is true once the pack is unlocked. */
  public String getKeyIsPurchased() {
    return keyIsPurchased;
  }
}
