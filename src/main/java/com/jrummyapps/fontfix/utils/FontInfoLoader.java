/*
 * Loads a font list as JSON and parses it into FontInfo objects with Gson, keeping a cache file
 * per URL. execute runs on the Worker's background thread. It reads the cached JSON unless refresh
 * is set or no cache file exists; otherwise it downloads the list and rewrites the cache, then
 * parses the JSON. A null parse result becomes an IOException, which Worker reports to its
 * listener.
 */
package com.jrummyapps.fontfix.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jrummyapps.android.app.App;
import com.jrummyapps.android.util.FileUtils;
import com.jrummyapps.android.util.IoUtils;
import com.jrummyapps.android.util.Strings;
import com.jrummyapps.fontfix.models.FontInfo;
import com.jrummyapps.fontfix.work.Worker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Loads a font list from the catalogue. A copy is kept in the cache and used until a refresh.
 */
public class FontInfoLoader extends Worker<ArrayList<FontInfo>> {

  private final String url;
  private boolean refresh;

  public FontInfoLoader(String url) {
    this.url = url;
  }

  /** Whether to fetch the list again even when a copy is kept. */
  public void setRefresh(boolean refresh) {
    this.refresh = refresh;
  }

  @Override
  public ArrayList<FontInfo> execute() throws IOException {
    // The file name holds the hex MD5 of the URL, so the lists with and without "?exclusive=true"
    // each get their own cache file.
    File cache = new File(App.getContext().getCacheDir(),
        "fonts-" + Strings.digestToHex(Strings.getChecksum(url.getBytes(StandardCharsets.UTF_8), "MD5")) + ".json");
    String json;
    if (!refresh && cache.isFile()) {
      json = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
    } else {
      json = fetch(url);
      // fetch throws before this line on any HTTP or network error, so a failed refresh leaves the
      // earlier cached copy as it was.
      FileUtils.write(cache, json);
    }
    ArrayList<FontInfo> fonts = new Gson().fromJson(json, new TypeToken<ArrayList<FontInfo>>() {}.getType());
    // Gson gives null here, for example when the JSON text is empty.
    if (fonts == null) {
      throw new IOException("Empty font list from " + url);
    }
    return fonts;
  }

  private static String fetch(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      // Only status 200 is accepted; any other code, including other 2xx codes, throws with that
      // code and the URL in the message.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      IoUtils.copy(in, out);
      IoUtils.closeQuietly(in);
      return out.toString("UTF-8");
    } finally {
      // Disconnects in every case, including when the status check or the read throws.
      connection.disconnect();
    }
  }
}
