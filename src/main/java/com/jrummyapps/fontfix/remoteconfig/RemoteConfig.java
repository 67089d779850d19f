package com.jrummyapps.fontfix.remoteconfig;

import android.content.res.XmlResourceParser;

import com.jrummyapps.android.app.App;
import com.jrummyapps.fontfix.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Remote configuration values. Its server cannot be had: a value is the system property
 * "fontfix.config." + key when that is set, which stands in for the server, else the default
 * shipped with the app (res/xml/remote_config_defaults.xml).
 */
public class RemoteConfig {

  public static final String PROPERTY_PREFIX = "fontfix.config.";

  private static final Map<String, String> VALUES = new HashMap<>();

  public static synchronized void init() {
    // Cleared first, so a second init drops keys removed from the file.
    VALUES.clear();
    try (XmlResourceParser parser = App.getContext().getResources().getXml(R.xml.remote_config_defaults)) {
      String key = null;
      String tag = null;
      // Expects key text, then value text. A value with no key before it is ignored, and a key
      // without a value is replaced by the next key.
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
        if (event == XmlPullParser.START_TAG) {
          tag = parser.getName();
        } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
          key = parser.getText().trim();
        } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
          VALUES.put(key, parser.getText().trim());
          key = null;
        } else if (event == XmlPullParser.END_TAG) {
          // Reset on each end tag, so whitespace between elements is never taken as a key or
          // value.
          tag = null;
        }
      }
    } catch (Exception e) {
      // Any read failure is fatal.
      throw new IllegalStateException("Cannot read the remote config defaults", e);
    }
  }

  /** @return the value, or "" for an unknown key. */
  public static synchronized String getString(String key) {
    // The property wins over the default and is read on every call, so it can change at runtime.
    String value = System.getProperty(PROPERTY_PREFIX + key, VALUES.get(key));
    return value != null ? value : "";
  }

  private RemoteConfig() {
    throw new AssertionError("no instances");
  }
}
