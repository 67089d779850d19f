package com.jrummyapps.fontfix.models;

import com.jrummyapps.android.app.App;
import com.jrummyapps.android.files.LocalFile;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A font of the catalogue, as its JSON gives it.
 */
public class FontInfo implements Serializable {

  public String name;
  /** Its place in the top list; null when unranked. */
  public Integer rank;
  public List<String> categories;
  public List<String> classifications;
  /** The variants ("regular", "700", "italic", ...) and the server's id of each one's files. */
  public Map<String, String> variants;

  /**
   * @return "regular" when the font has it, else its first variant.
   */
  public String getPreferredVariant() {
    // Null when there are no variants. getFontFile() then builds a name ending in "-null.ttf".
    if (variants == null || variants.isEmpty()) return null;
    if (variants.containsKey("regular")) return "regular";
    // TreeMap orders keys as strings, digits before letters: {"italic", "700"} gives "700".
    return new TreeMap<>(variants).firstKey();
  }

  /**
   * @return where the preferred variant is downloaded to, in the app's font folder.
   */
  public LocalFile getFontFile() {
    return getFontFile(getPreferredVariant());
  }

  /**
   * @return where the variant is downloaded to, in the app's font folder.
   */
  public LocalFile getFontFile(String variant) {
    File dir = new File(App.getContext().getFilesDir(), "fonts");
    // Non-alphanumerics are dropped: "Open Sans" and "700" give fonts/OpenSans-700.ttf. Names
    // differing only in punctuation share a file.
    return new LocalFile(dir, name.replaceAll("[^A-Za-z0-9]", "") + "-" + variant + ".ttf");
  }

  /**
   * @return the package of the font's legacy FlipFont APK for the variant.
   */
  public String getLegacyPackageName(String variant) {
    // "Open Sans" and "700" give com.monotype.android.font.opensans700. For "regular" or null, no
    // suffix is added.
    return "com.monotype.android.font." + name.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ENGLISH)
        + (variant == null || variant.equals("regular") ? "" : variant);
  }
}
