/*
 * Builds metadata for the font files in /system/fonts by reading each TrueType file's full name
 * and weight class, and decides italic from the loaded Typeface or, failing that, from the file
 * name. from() writes weight strings such as "700italic" or "regular", getWeightClass() turns them
 * back into numbers, and getVariantDisplayName() maps those numbers to labels. The class also
 * creates directories through a chain of fallbacks, wraps text in a span that forces a typeface,
 * and counts font installs in a private preferences file while logging analytics events.
 */
package com.jrummyapps.fontfix.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.MetricAffectingSpan;

import com.jaredrummler.truetypeparser.TTFFile;
import com.jrummyapps.android.analytics.Analytics;
import com.jrummyapps.android.app.App;
import com.jrummyapps.android.files.FileOperation;
import com.jrummyapps.android.prefs.Prefs;
import com.jrummyapps.android.roottools.commands.ShellCommand;
import com.jrummyapps.android.storage.Storage;
import com.jrummyapps.fontfix.models.SystemFontFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FontUtils {

  public static final String PREF_INSTALLS_COUNT = "font_installs_count";

  /**
   * Built-in Roboto entries whose weight strings use the same format that from() produces.
   */
  public static final Set<SystemFontFile> DEFAULT_SYSTEM_FONT_FILES = new HashSet<>();

  static {
    DEFAULT_SYSTEM_FONT_FILES.add(new SystemFontFile("Roboto-Black.ttf", "Roboto Black", "900"));
    DEFAULT_SYSTEM_FONT_FILES
        .add(new SystemFontFile("Roboto-BlackItalic.ttf", "Roboto Black Italic", "900italic"));
    DEFAULT_SYSTEM_FONT_FILES.add(new SystemFontFile("Roboto-Bold.ttf", "Roboto Bold", "700"));
    DEFAULT_SYSTEM_FONT_FILES
        .add(new SystemFontFile("Roboto-BoldItalic.ttf", "Roboto Bold Italic", "700italic"));
    DEFAULT_SYSTEM_FONT_FILES.add(new SystemFontFile("Roboto-Italic.ttf", "Roboto Italic", "italic"));
    DEFAULT_SYSTEM_FONT_FILES.add(new SystemFontFile("Roboto-Light.ttf", "Roboto Light", "300"));
    DEFAULT_SYSTEM_FONT_FILES
        .add(new SystemFontFile("Roboto-LightItalic.ttf", "Roboto Light Italic", "300italic"));
    DEFAULT_SYSTEM_FONT_FILES.add(new SystemFontFile("Roboto-Medium.ttf", "Roboto Medium", "500"));
    DEFAULT_SYSTEM_FONT_FILES
        .add(new SystemFontFile("Roboto-MediumItalic.ttf", "Roboto Medium Italic", "500italic"));
    DEFAULT_SYSTEM_FONT_FILES
        .add(new SystemFontFile("Roboto-Regular.ttf", "Roboto Regular", "regular"));
    DEFAULT_SYSTEM_FONT_FILES.add(new SystemFontFile("Roboto-Thin.ttf", "Roboto Thin", "250"));
    DEFAULT_SYSTEM_FONT_FILES
        .add(new SystemFontFile("Roboto-ThinItalic.ttf", "Roboto Thin Italic", "250italic"));
  }

  /**
   * Get a list of the {@link SystemFontFile}s in /system/fonts
   *
   * @return The {@link SystemFontFile}s in /system/fonts
   */
  public static List<SystemFontFile> getSystemFontFiles() {
    List<SystemFontFile> systemFontFiles = new ArrayList<>();
    // A file that throws IOException while being read is skipped, so the returned list can be
    // shorter than the directory listing.
    for (File fontFile : new File("/system/fonts").listFiles()) {
      try {
        SystemFontFile systemFontFile = from(fontFile);
        systemFontFiles.add(systemFontFile);
      } catch (IOException e) {
        // Ignore
      }
    }
    return systemFontFiles;
  }

  /**
   * Get a {@link SystemFontFile} for the given {@code fontFile}.
   *
   * @param fontFile The font file.
   * @return A {@link SystemFontFile} for the given {@code fontFile}.
   */
  public static SystemFontFile from(File fontFile) throws IOException {

    Typeface typeface;
    // The Typeface is only used to read the italic flag, so any Throwable from loading it is
    // absorbed and the file name is checked instead.
    try {
      typeface = Typeface.createFromFile(fontFile);
    } catch (Throwable e) {
      typeface = null;
    }

    // An IOException here propagates out of from(), and getSystemFontFiles() then drops that file.
    TTFFile ttfFile = TTFFile.open(fontFile);

    String fileName = fontFile.getName();
    String fontFamily = ttfFile.getFullName();
    int weightCode = ttfFile.getWeightClass();
    // When no Typeface loaded, the name decides; for example "Roboto-BoldItalic.ttf" lowercases to
    // a string containing "italic".
    boolean italic = typeface != null
        ? typeface.isItalic()
        : fileName.toLowerCase(Locale.ENGLISH).contains("italic");

    String weight;
    // Weight 400 is written as a word and other weights as digits. For example, 400 italic gives
    // "italic", 700 italic gives "700italic", and 300 upright gives "300".
    if (weightCode == 400) {
      weight = italic ? "italic" : "regular";
    } else {
      weight = String.valueOf(weightCode) + (italic ? "italic" : "");
    }

    return new SystemFontFile(fileName, fontFamily, weight);
  }

  public static SystemFontFile getDefaultSystemFontFile() {
    return new SystemFontFile("Roboto-Regular.ttf", "Roboto Regular", "regular");
  }

  /**
   * Reverses the format from from(). "regular" and "italic" give 400, and "700italic" is cut at
   * "italic" to "700" and parsed to 700. A string that does not parse, such as "bold", prints the
   * stack trace and returns -1.
   */
  public static int getWeightClass(String weight) {
    if (TextUtils.equals("regular", weight) || TextUtils.equals("italic", weight)) {
      return 400;
    }
    if (weight.endsWith("italic")) {
      int i = weight.indexOf("italic");
      weight = weight.substring(0, i);
    }
    try {
      return Integer.parseInt(weight);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * 400 alone is Normal and 401–599 is Medium. Values outside 0–950, such as the -1 from
   * getWeightClass() or 1000, fall through to the number as text.
   */
  public static String getVariantDisplayName(int weight) {
    String displayName;
    if (weight >= 0 && weight <= 199) {
      displayName = "Thin (Hairline)";
    } else if (weight >= 200 && weight <= 299) {
      displayName = "Extra Light (Ultra Light)";
    } else if (weight >= 300 && weight <= 399) {
      displayName = "Light";
    } else if (weight == 400) {
      displayName = "Normal";
    } else if (weight >= 401 && weight <= 599) {
      displayName = "Medium";
    } else if (weight >= 600 && weight <= 699) {
      displayName = "Semi Bold (Demi Bold)";
    } else if (weight >= 700 && weight <= 799) {
      displayName = "Bold";
    } else if (weight >= 800 && weight <= 899) {
      displayName = "Extra Bold (Ultra Bold)";
    } else if (weight >= 900 && weight <= 950) {
      displayName = "Black (Heavy)";
    } else {
      displayName = Integer.toString(weight);
    }
    return displayName;
  }

  /**
   * Tries a plain mkdirs, then FileOperation for removable storage, then a shell command, and
   * returns the shell result if the earlier steps fail. mkdirs also returns false when the
   * directory already exists, so an existing directory reaches the fallbacks.
   */
  public static boolean mkdir(File dir) {
    if (dir.mkdirs()) {
      return true;
    }
    if (Storage.isOnRemovableStorage(dir) && FileOperation.mkdir(dir)) {
      return true;
    }
    return ShellCommand.mkdir(dir);
  }

  public static SpannableString typeface(Typeface typeface, CharSequence text) {
    SpannableString spannable = new SpannableString(text);
    // The span covers the whole text, and the exclusive flags keep text inserted at either edge
    // unstyled.
    spannable.setSpan(new TypefaceSpan(typeface), 0, spannable.length(),
                      Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    return spannable;
  }

  /**
   * Span that applies a typeface to text
   */
  public static class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Typeface typeface) {
      this.typeface = typeface;
    }

    /**
     * Draw and measure apply the same typeface, so measured widths match the drawn glyphs. The
     * subpixel flag is OR-ed in to keep the paint's other flags.
     */
    @Override
    public void updateDrawState(TextPaint textPaint) {
      textPaint.setTypeface(typeface);
      textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
      textPaint.setTypeface(typeface);
      textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
  }

  /**
   * The preferences file and the counter key share one name. For example, a stored count of 2 logs
   * font_count 3 and saves 3, and the first install reads the default 0 and records 1.
   */
  public static void installEvents(String fontName) {
    Prefs prefs = new Prefs.Builder<>(App.getContext())
        .name(PREF_INSTALLS_COUNT)
        .mode(Context.MODE_PRIVATE)
        .build();
    int count = prefs.get(PREF_INSTALLS_COUNT, 0);
    Analytics.newEvent("Install Font").put("font_name", fontName).log();
    Analytics.newEvent("Install Count").put("font_count", ++count).log();
    prefs.save(PREF_INSTALLS_COUNT, count);
  }

}
