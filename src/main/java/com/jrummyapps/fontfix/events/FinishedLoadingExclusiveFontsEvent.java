package com.jrummyapps.fontfix.events;

import com.jrummyapps.fontfix.models.FontInfo;
import java.util.ArrayList;

/**
 * Posted when the exclusive fonts are loaded, with them or the error.
 */
public class FinishedLoadingExclusiveFontsEvent {

  public final ArrayList<FontInfo> fonts;
  /**
   * Non-null when loading failed; check it before using fonts.
   */
  public final Exception error;

  public FinishedLoadingExclusiveFontsEvent(ArrayList<FontInfo> fonts, Exception error) {
    this.fonts = fonts;
    this.error = error;
  }
}
