package com.jrummyapps.fontfix.events;

import com.jrummyapps.fontfix.models.FontInfo;
import java.util.ArrayList;

/**
 * Posted when the catalogue is loaded, with its fonts or the error.
 */
public class FinishedLoadingFontsEvent {

  public final ArrayList<FontInfo> fonts;
  /**
   * Non-null when loading failed; check it before using fonts.
   */
  public final Exception error;

  public FinishedLoadingFontsEvent(ArrayList<FontInfo> fonts, Exception error) {
    this.fonts = fonts;
    this.error = error;
  }
}
