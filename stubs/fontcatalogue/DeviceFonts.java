/*
 * Stand-in for the device's system fonts: /system/fonts on this machine, filled with copies of
 * its DejaVu fonts under the stock Roboto names, as the start and the tests need them.
 */
package fontcatalogue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DeviceFonts {

  public static final File SYSTEM_FONTS = new File("/system/fonts");

  /**
   * On a device these are Roboto faces; here Roboto-Thin is DejaVuSerif, not thin sans.
   */
  private static final String[][] FONTS = {
      {"Roboto-Regular.ttf", "DejaVuSans.ttf"}, {"Roboto-Bold.ttf", "DejaVuSans-Bold.ttf"},
      {"Roboto-Italic.ttf", "DejaVuSans-Oblique.ttf"}, {"Roboto-BoldItalic.ttf", "DejaVuSans-BoldOblique.ttf"},
      {"Roboto-Light.ttf", "DejaVuSans-ExtraLight.ttf"}, {"Roboto-Medium.ttf", "DejaVuSansCondensed.ttf"},
      {"Roboto-Black.ttf", "DejaVuSansCondensed-Bold.ttf"}, {"Roboto-Thin.ttf", "DejaVuSerif.ttf"}};

  /**
   * Copies the fonts into /system/fonts, replacing what a test may have installed over them.
   */
  public static void install() throws IOException {
    if (!SYSTEM_FONTS.isDirectory() && !SYSTEM_FONTS.mkdirs()) {
      throw new IOException("Cannot create " + SYSTEM_FONTS);
    }
    for (String[] font : FONTS) {
      File target = new File(SYSTEM_FONTS, font[0]);
      Files.copy(new File(CatalogueServer.DEJAVU, font[1]).toPath(), target.toPath(),
          java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      target.setReadable(true, false);
    }
  }
}
