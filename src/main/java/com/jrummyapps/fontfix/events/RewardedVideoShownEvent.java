package com.jrummyapps.fontfix.events;

import com.jrummyapps.fontfix.utils.FontPackage;

/**
 * Posted when a rewarded video for a font pack was watched.
 */
public class RewardedVideoShownEvent {

  /**
   * The pack the rewarded video was watched for.
   */
  public final FontPackage pack;

  public RewardedVideoShownEvent(FontPackage pack) {
    this.pack = pack;
  }
}
