// Stand-in for the monitoring runtime's network gate: a package's network is enabled unless it is in `disabled`.
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkBridge {
    /** Packages whose network is disabled; empty by default. */
    public static final Set<String> disabled = ConcurrentHashMap.newKeySet();
    /** Body streams followed, by their connection. */
    public static final Map<HttpURLConnection, f> b = new ConcurrentHashMap<>();
    /** Each monitored request: "package url millis". */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    public static boolean isNetworkEnabled(String sdkPackage) {
        return !disabled.contains(sdkPackage);
    }

    public static void monitorRequest(String sdkPackage, long startMillis, String url) {
        requests.add(sdkPackage + " " + url + " " + (System.currentTimeMillis() - startMillis));
    }

    public static void logWebviewLoadURLRequest(WebView view, String url) {
        Logger.d("SafeDKNetwork", "WebView " + view + " loads " + url);
    }
}
