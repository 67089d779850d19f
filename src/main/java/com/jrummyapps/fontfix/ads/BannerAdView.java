package com.jrummyapps.fontfix.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The banner's place at the bottom of the list screen. It holds no ad (no ad network is had here)
 * and is hidden when ads cannot show.
 */
public class BannerAdView extends FrameLayout {

  public BannerAdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Follows the ad state: gone once the user is ad-free. */
  public void setup() {
    // Call this again after the ad-free state changes; the view does not update itself.
    setVisibility(AdsManager.canShowAds() ? VISIBLE : GONE);
  }
}
