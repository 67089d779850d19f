/*
 * Lazily created singleton that forwards app analytics events to the Ivory_Java analytics service.
 * It normalizes each event name and serializes any Bundle parameters to a JSON string first.
 */
package com.jrummyapps.fontfix.analytics;

import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.impl.sdk.utils.BundleUtils;
import com.jrummyapps.android.analytics.Analytics;
import com.torverel.ivorysdk.core.Ivory_Java;

import java.util.Map;

import org.json.JSONObject;

public class IvoryAnalytics implements Analytics.EventLogger {
  private static IvoryAnalytics INSTANCE;

  public static synchronized IvoryAnalytics getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new IvoryAnalytics();
    }
    return INSTANCE;
  }

  @Override
  public void log(String eventName, Bundle params) {
    // Spaces become underscores and the name is lowercased, so "Font Applied" is sent as
    // "font_applied".
    eventName = eventName.replace(" ", "_").toLowerCase();
    String paramsJson = paramsToJson(params);
    if (!TextUtils.isEmpty(paramsJson)) {
      Ivory_Java.Instance.Analytics.LogEvent(eventName, paramsJson);
    } else {
      Ivory_Java.Instance.Analytics.LogEvent(eventName);
    }
  }

  private String paramsToJson(Bundle params) {
    if (params != null) {
      Map<String, Object> map = BundleUtils.toMap(params);
      try {
        // If building the JSON fails, null is returned, so the event is still logged without
        // parameters.
        return new JSONObject(map).toString();
      } catch (Throwable ignored) {
      }
    }
    return null;
  }
}
