package com.jrummyapps.fontfix.models;

import java.io.Serializable;

/**
 * The details of a catalogue font chosen for install: the variant to install.
 */
public class FontDetails implements Serializable {

  /**
   * Serializable, so it can travel in a Bundle alongside a FontInfo.
   */
  public String variant;

  public FontDetails(String variant) {
    this.variant = variant;
  }
}
