/*
 * Intercepts network calls made by a device-names library, logging each one and passing successful
 * response content, with its URL and headers, to CreativeInfoManager.a under that library's
 * package name. Both methods log a fixed report string first, then call the real connection
 * method. The stream method returns whatever CreativeInfoManager.a gives back. For an HTTP
 * connection whose returned stream is an f, it also records the pairing in the shared
 * NetworkBridge.a map.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class AndroidDeviceNamesNetworkBridge {

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection httpURLConnection) throws IOException {

        String report = "AndroidDeviceNamesNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AndroidDeviceNamesNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I";
        Logger.d(report);

        int responseCode = httpURLConnection.getResponseCode();
        // Only 2xx codes, such as 200 or 204, pass the content on; 304 or 404 skip the branch, and
        // either way the connection's code is returned unchanged.
        if (responseCode >= 200 && responseCode < 300) {
            String url = httpURLConnection.getURL().toString();
            Logger.d("SafeDKNetwork", "httpUrlConnectionGetResponseCode url=" + url);
            InputStream content = httpURLConnection.getInputStream();
            Map<String, List<String>> headers = httpURLConnection.getHeaderFields();
            CreativeInfoManager.a("com.jaredrummler.android.device", url, content, headers);
        }
        return responseCode;
    }

    public static InputStream urlConnectionGetInputStream(URLConnection urlConnection) throws IOException {

        String report = "AndroidDeviceNamesNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/AndroidDeviceNamesNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;";
        Logger.d(report);

        // The URL is logged before the stream is opened, so it appears in the log even when
        // opening fails.
        String url = urlConnection.getURL().toString();
        Logger.d("SafeDKNetwork", "urlConnectionGetInputStream : " + url);
        Map<String, List<String>> headers = urlConnection.getHeaderFields();
        InputStream original = null;
        try {
            // A failure opening the stream is logged and then reaches the caller, as it would
            // without this bridge.
            original = urlConnection.getInputStream();
        } catch (Throwable t) {
            Logger.d("SafeDKNetwork", "Exception in urlConnectionGetInputStream : " + t.getMessage());
            throw t;
        }
        // The caller receives this returned stream in place of the connection's own stream.
        InputStream createdInputStream = CreativeInfoManager.a("com.jaredrummler.android.device", url, original, headers);

        if (urlConnection instanceof HttpURLConnection
                && createdInputStream instanceof f) {
            // Register the wrapped stream with its connection and attach the connection to it
            Logger.d("SafeDKNetwork", "following HttpURLConnection:" + urlConnection + " and stream: " + createdInputStream);
            f wrappedStream = (f) createdInputStream;
            NetworkBridge.a.put((HttpURLConnection) urlConnection, wrappedStream);
            wrappedStream.a((HttpURLConnection) urlConnection);
        }

        return createdInputStream;
    }
}
