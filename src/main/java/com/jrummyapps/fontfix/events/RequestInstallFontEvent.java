package com.jrummyapps.fontfix.events;

import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.fontfix.models.FontDetails;
import com.jrummyapps.fontfix.models.FontInfo;

/**
 * Asks for a font to be installed: a catalogue font (fontInfo) or a local file.
 */
public class RequestInstallFontEvent {

  /**
   * A catalogue install sets fontInfo and fontDetails. A local install sets fontFile, so the
   * fields not used may be null.
   */
  public final FontInfo fontInfo;
  public final FontDetails fontDetails;
  public final LocalFile fontFile;
  public final String fontName;
  public final String variant;

  public RequestInstallFontEvent(FontInfo fontInfo, FontDetails fontDetails, LocalFile fontFile, String fontName, String variant) {
    this.fontInfo = fontInfo;
    this.fontDetails = fontDetails;
    this.fontFile = fontFile;
    this.fontName = fontName;
    this.variant = variant;
  }
}
