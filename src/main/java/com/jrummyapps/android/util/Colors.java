package com.jrummyapps.android.util;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import java.util.Random;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Colors extends Color {

  // Linear blend: offset 0 gives color1, 1 gives color2, 0.5 mixes red 200 and 100 into 150. Alpha
  // is dropped.
  @ColorInt
  public static int calculateOffsetColor(float offset, @ColorInt int color1, @ColorInt int color2) {
    return rgb(
        (int) Math.abs(red(color1) * (1 - offset) + red(color2) * offset),
        (int) Math.abs(green(color1) * (1 - offset) + green(color2) * offset),
        (int) Math.abs(blue(color1) * (1 - offset) + blue(color2) * offset));
  }

  // Factor below 1 darkens by scaling each channel; 0.5 turns red 200 into 100. Values above 1 are
  // not clamped to 255.
  @ColorInt
  public static int darker(@ColorInt int color, float factor) {
    int alpha = alpha(color);
    int red = red(color);
    int green = green(color);
    int blue = blue(color);

    int darkerRed = (int) (red * factor);
    int darkerGreen = (int) (green * factor);
    int darkerBlue = (int) (blue * factor);

    darkerRed = Math.max(darkerRed, 0);
    darkerGreen = Math.max(darkerGreen, 0);
    darkerBlue = Math.max(darkerBlue, 0);

    return argb(alpha, darkerRed, darkerGreen, darkerBlue);
  }

  // Moves each channel toward 255 by factor: 0.5 turns 100 into 177, 0 leaves it, 1 gives white.
  @ColorInt
  public static int lighter(@ColorInt int color, float factor) {
    int alpha = alpha(color);
    int red = (int) ((red(color) * (1 - factor) / 255 + factor) * 255);
    int green = (int) ((green(color) * (1 - factor) / 255 + factor) * 255);
    int blue = (int) ((blue(color) * (1 - factor) / 255 + factor) * 255);
    return argb(alpha, red, green, blue);
  }

  /**
   * Checks if a color is dark by getting its luminance and checking if it is at most 0.5.
   */
  public static boolean isDarkColor(@ColorInt int color) {
    return isDarkColor(color, 0.5);
  }

  /**
   * Checks if a color is dark by getting its luminance and checking if it is at most the target luminance.
   */
  public static boolean isDarkColor(@ColorInt int color, double targetLuminance) {
    return ColorUtils.calculateLuminance(color) <= targetLuminance;
  }

  /**
   * Checks if a color is light by getting its luminance and checking if it is at least 0.5.
   */
  public static boolean isLightColor(@ColorInt int color) {
    return isLightColor(color, 0.5);
  }

  /**
   * Checks if a color is light by getting its luminance and checking if it is at least the target luminance.
   */
  public static boolean isLightColor(@ColorInt int color, double targetLuminance) {
    return ColorUtils.calculateLuminance(color) >= targetLuminance;
  }

  public static float[] getHsv(@ColorInt int color) {
    float[] hsv = new float[3];
    RGBToHSV(red(color), green(color), blue(color), hsv);
    return hsv;
  }

  public static float getHue(@ColorInt int color) {
    return getHsv(color)[0];
  }

  @NonNull
  public static String toHex(@ColorInt int color) {
    // Alpha is masked off, so the string is always six hex digits, e.g. "#FF8800".
    return String.format("#%06X", 0x00FFFFFF & color);
  }

  @ColorInt
  public static int randomColor() {
    // -256*256*256 is 0xFF000000, so results are always fully opaque.
    int alpha = -256 * 256 * 256;
    Random r = new Random();
    int red = r.nextInt(256) * 256 * 256;
    int green = r.nextInt(256) * 256;
    int blue = r.nextInt(256);
    return alpha + red + green + blue;
  }

  @ColorInt
  public static int shadeColor(@ColorInt int color, double percentScale) {
    String colorHex = String.format("#%06X", 0x00FFFFFF & color);
    return shadeColor(colorHex, percentScale);
  }

  /**
   * Increase/Decrease the shade of a color.
   *
   * @param colorHex     The hex code of the color to change.
   * @param percentScale The scale to lighten/darken the color.
   * @return The new shade of the color.
   */
  @ColorInt
  public static int shadeColor(String colorHex, double percentScale) {
    // Expects "#RRGGBB"; the leading character is skipped without being checked.
    long num = Long.parseLong(colorHex.substring(1), 16);
    double percent = percentScale;

    // Negative percent shades toward black, positive toward white; 0.2 on red 100 gives 100 +
    // round(155*0.2) = 131.
    double dest = percent < 0 ? 0 : 255;
    if (percent < 0) percent = percent * -1;
    long R = num >> 16;
    long G = (num >> 8) & 0x00FF;
    long B = num & 0x0000FF;

    int newR = (int) (R + (Math.round((dest - R) * percent)));
    int newG = (int) (G + (Math.round((dest - G) * percent)));
    int newB = (int) (B + (Math.round((dest - B) * percent)));

    return rgb(newR, newG, newB);
  }

  /**
   * Alters the alpha of the {@link Color} by a percent.
   *
   * @param color The color to alter.
   * @param alpha The alpha to apply.
   * @return The new {@link Color}.
   */
  @SuppressWarnings("NumericCastThatLosesPrecision")
  @ColorInt
  public static int adjustAlpha(@ColorInt int color, float alpha) {
    // Alpha 0.5 gives 127; the float is not clamped, so values outside 0..1 overflow into the
    // colour bits.
    int alphaBytes = (int) (255 * alpha);
    color &= 0x00FFFFFF;
    color |= alphaBytes << 24;
    return color;
  }

  /**
   * Sets the alpha of the {@link Color}.
   *
   * @param color The color to alter.
   * @param alpha The alpha to apply.
   * @return The new {@link Color}.
   */
  @ColorInt
  public static int adjustAlpha(@ColorInt int color, @IntRange(from = 0, to = 255) int alpha) {
    color &= 0x00FFFFFF;
    color |= alpha << 24;
    return color;
  }

  @ColorInt
  public static int invert(@ColorInt int color) {
    // Subtracting from 0x00FFFFFF flips the RGB bits; the result is forced opaque.
    return (0xFF << 24) | (0x00FFFFFF - color);
  }

  private Colors() {
    throw new AssertionError("no instances");
  }
}
