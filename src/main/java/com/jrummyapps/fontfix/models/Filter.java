package com.jrummyapps.fontfix.models;

import com.jrummyapps.fontfix.R;

/**
 * The font list's filters, in the order of FontListFragment's FILTER_* values.
 */
public enum Filter {
  /**
   * Declaration order is the order of the FILTER_* values, so reordering or inserting breaks that
   * match.
   */
  NONE(R.string.filter_none),
  DOWNLOADED(R.string.filter_downloaded),
  FAVORITES(R.string.filter_favorites);

  private final int filterName;

  Filter(int filterName) {
    this.filterName = filterName;
  }

  public int getFilterName() {
    return filterName;
  }
}
