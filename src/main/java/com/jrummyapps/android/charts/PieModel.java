package com.jrummyapps.android.charts;

/**
 * One slice of a {@link PieChart}: its value and colour.
 */
public class PieModel {

  /**
   * Only relative to the other slices; a negative value draws as nothing.
   */
  final float value;
  final int color;

  public PieModel(float value, int color) {
    this.value = value;
    this.color = color;
  }
}
