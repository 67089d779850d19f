/*
 * Stand-in for the font catalogue server, which cannot be had here. It serves, over HTTP on
 * 127.0.0.1, the catalogue JSON (a dozen fonts, and the exclusive pack's fonts) and each font
 * variant's file, a copy of one of this machine's DejaVu fonts; a FlipFont APK when one is given.
 * Start it with CatalogueServer.start(...) or run its main method, then point the app at it with
 * the system property "fontfix.api" (FontApi).
 */
package fontcatalogue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CatalogueServer {

  public static final File DEJAVU = new File("/usr/share/fonts/truetype/dejavu");

  /** name, rank (0: none), category, classifications, variants */
  private static final Object[][] FONTS = {
      {"Montserrat", 1, "sans-serif", "modern,display", "regular,700"},
      {"Poppins", 2, "sans-serif", "modern,geometric", "regular,700,italic"},
      {"Lato", 3, "sans-serif", "modern", "regular,700,italic,700italic"},
      {"Pacifico", 4, "handwriting", "playful,script", "regular"},
      {"Lobster", 5, "display", "playful", "regular"},
      {"Comic Neue", 6, "handwriting", "playful", "regular,700"},
      {"Merriweather", 7, "serif", "classic", "regular,700,italic"},
      {"Roboto Slab", 8, "serif", "classic,slab", "regular,700"},
      {"Source Code Pro", 9, "monospace", "code", "regular,700"},
      {"Open Sans", 10, "sans-serif", "classic", "regular,700,italic"},
      {"Sansita", 0, "sans-serif", "display", "700,italic"},
      {"Noto Serif", 0, "serif", "classic", "regular,italic"},
  };

  private static final Object[][] EXCLUSIVE_FONTS = {
      {"Aspen Script", 0, "handwriting", "exclusive", "regular"},
      {"Creative Serif", 0, "serif", "exclusive", "regular,700"},
  };

  private final HttpServer server;
  private final File apk;

  private CatalogueServer(HttpServer server, File apk) {
    this.server = server;
    this.apk = apk;
  }

  /**
   * @param port 0 for any free port
   * @param apk  the file served as every font's FlipFont APK, or null for none
   */
  public static CatalogueServer start(int port, File apk) throws IOException {
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    CatalogueServer catalogue = new CatalogueServer(http, apk);
    http.createContext("/api/", catalogue::handle);
    http.start();
    return catalogue;
  }

  /** The address to set as "fontfix.api". */
  public String getBaseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring("/api".length());
    String query = exchange.getRequestURI().getQuery();
    byte[] body = null;
    if (path.equals("/fonts.json")) {
      List<Map<String, Object>> fonts = catalogue(FONTS);
      if ("exclusive=true".equals(query)) fonts.addAll(catalogue(EXCLUSIVE_FONTS));
      body = new Gson().toJson(fonts).getBytes(StandardCharsets.UTF_8);
    } else if (path.equals("/exclusive.json")) {
      body = new Gson().toJson(catalogue(EXCLUSIVE_FONTS)).getBytes(StandardCharsets.UTF_8);
    } else if (path.startsWith("/files/")) {
      String[] parts = path.split("/");
      File file = parts.length == 4 ? file(parts[2], parts[3]) : null;
      if (file != null && file.isFile()) body = Files.readAllBytes(file.toPath());
    }
    if (body == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }

  private static List<Map<String, Object>> catalogue(Object[][] fonts) {
    List<Map<String, Object>> list = new ArrayList<>();
    for (Object[] font : fonts) {
      Map<String, Object> json = new LinkedHashMap<>();
      json.put("name", font[0]);
      if ((int) font[1] > 0) json.put("rank", font[1]);
      json.put("categories", Arrays.asList(font[2]));
      json.put("classifications", Arrays.asList(((String) font[3]).split(",")));
      Map<String, String> variants = new LinkedHashMap<>();
      for (String variant : ((String) font[4]).split(",")) {
        variants.put(variant, uid(font, variant));
      }
      json.put("variants", variants);
      list.add(json);
    }
    return list;
  }

  /** A variant's id: its category, weight and style, and the font's name, such as "serif~700italic~Merriweather". */
  private static String uid(Object[] font, String variant) {
    return font[2] + "~" + variant + "~" + ((String) font[0]).replace(' ', '_');
  }

  private File file(String uid, String type) {
    if (type.endsWith(".apk")) return apk;
    if (!type.equals("ttf")) return null;
    String[] parts = uid.split("~");
    if (parts.length != 3) return null;
    String category = parts[0];
    String variant = parts[1];
    boolean bold = variant.startsWith("7") || variant.startsWith("8") || variant.startsWith("9");
    boolean italic = variant.endsWith("italic");
    String family = category.equals("serif") ? "DejaVuSerif" : category.equals("monospace") ? "DejaVuSansMono" : "DejaVuSans";
    String slant = family.equals("DejaVuSerif") ? "Italic" : "Oblique";
    String style = bold ? (italic ? "-Bold" + slant : "-Bold") : (italic ? "-" + slant : "");
    return new File(DEJAVU, family + style + ".ttf");
  }

  /** Serves the catalogue on the port given (default 8080) until stopped. */
  public static void main(String[] args) throws IOException {
    CatalogueServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
        args.length > 1 ? new File(args[1]) : null);
    System.out.println("Font catalogue at " + server.getBaseUrl());
  }
}
