package com.jrummyapps.fontfix.events;

import com.jrummyapps.fontfix.models.FontDetails;
import com.jrummyapps.fontfix.models.FontInfo;

/**
 * Posted when a font chosen in the list is ready to install, with its details.
 */
public class FontDetailsDownloadedFromListEvent {

  public final FontInfo font;
  /**
   * Holds the variant chosen for font, ready for installing.
   */
  public final FontDetails details;

  public FontDetailsDownloadedFromListEvent(FontInfo font, FontDetails details) {
    this.font = font;
    this.details = details;
  }
}
