// Stand-in for the monitoring runtime's creative collector: wraps body streams and logs what the SDKs load.
package com.safedk.android.analytics.brandsafety.creatives;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public class CreativeInfoManager {
    private static final String TAG = "CreativeInfoManager";

    /** A response body: wrapped so the network bridge can follow it. */
    public static InputStream a(String sdkPackage, String url, InputStream in, Map<String, List<String>> headers) {
        Logger.d(TAG, sdkPackage + " response " + url + " " + headers.get("Content-Type"));
        return in == null ? null : new f(in);
    }

    /** A request body. */
    public static OutputStream a(String sdkPackage, String url, OutputStream out) {
        Logger.d(TAG, sdkPackage + " request body " + url);
        return out;
    }

    /** A response code was read. */
    public static void a(String sdkPackage, String url) {
        Logger.d(TAG, sdkPackage + " response code " + url);
    }

    /** HTML loaded into a WebView. */
    public static void a(String baseUrl, String data, String webView, String sdkPackage) {
        Logger.d(TAG, sdkPackage + " html in " + webView + " at " + baseUrl + ": " + (data == null ? 0 : data.length()) + " chars");
    }

    public static WebResourceResponse onWebViewResponse(String sdkPackage, String url, WebResourceResponse response) {
        Logger.d(TAG, sdkPackage + " webview response " + url);
        return response;
    }

    public static void onResourceLoaded(String sdkPackage, WebView view, String url) {
        Logger.d(TAG, sdkPackage + " resource loaded " + url);
    }
}
