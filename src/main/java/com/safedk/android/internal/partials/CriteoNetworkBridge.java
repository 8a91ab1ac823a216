/*
 * Each static method stands in for one platform network or WebView call made by code under the
 * CRITEO_PACKAGE prefix. It first logs its own signature and then asks
 * NetworkBridge.isNetworkEnabled for that package. When access is off, the query methods return
 * empty values, the stream and connection methods throw IOException, and the void methods return
 * without acting. When access is on, the real call runs, usually timed from a start stamp and
 * reported through NetworkBridge.monitorRequest. Streams and loaded content also pass through
 * CreativeInfoManager.a. A stream registered in urlConnectionGetInputStream is removed again in
 * httpUrlConnectionDisconnect.
 */
package com.safedk.android.internal.partials;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.internal.f;
import com.safedk.android.utils.Logger;
import com.safedk.android.utils.g;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class CriteoNetworkBridge {
    /**
     * Package key passed to every NetworkBridge and CreativeInfoManager call in this class, so
     * blocking and monitoring are keyed on it.
     */
    private static final String CRITEO_PACKAGE = "com.criteo";

    public static NetworkInfo connectivityManagerGetActiveNetworkInfo(ConnectivityManager targetInstance) {
        Logger.d("CriteoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/CriteoNetworkBridge;->connectivityManagerGetActiveNetworkInfo(Landroid/net/ConnectivityManager;)Landroid/net/NetworkInfo;");
        // When access is off, callers get null, which they must already handle as "no active
        // network".
        if (!NetworkBridge.isNetworkEnabled(CRITEO_PACKAGE)) {
            return null;
        }
        return targetInstance.getActiveNetworkInfo();
    }

    public static NetworkInfo[] connectivityManagerGetAllNetworkInfo(ConnectivityManager targetInstance) {
        Logger.d("CriteoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/CriteoNetworkBridge;->connectivityManagerGetAllNetworkInfo(Landroid/net/ConnectivityManager;)[Landroid/net/NetworkInfo;");
        if (!NetworkBridge.isNetworkEnabled(CRITEO_PACKAGE)) {
            // An empty array rather than null, so callers can loop over the result without a null
            // check.
            return new NetworkInfo[0];
        }
        return targetInstance.getAllNetworkInfo();
    }

    public static boolean networkInfoIsConnected(NetworkInfo targetInstance) {
        Logger.d("CriteoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/CriteoNetworkBridge;->networkInfoIsConnected(Landroid/net/NetworkInfo;)Z");
        if (!NetworkBridge.isNetworkEnabled(CRITEO_PACKAGE)) {
            return false;
        }
        return targetInstance.isConnected();
    }

    public static URLConnection urlOpenConnection(URL targetInstance) throws IOException {
        Logger.d("CriteoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/CriteoNetworkBridge;->urlOpenConnection(Ljava/net/URL;)Ljava/net/URLConnection;");
        if (!NetworkBridge.isNetworkEnabled(CRITEO_PACKAGE)) {
            // Blocked access shows up as an ordinary IOException, which URL callers must already
            // catch.
            throw new IOException("Network access denied.");
        }
        return targetInstance.openConnection();
    }

    public static InputStream urlOpenStream(URL targetInstance) throws IOException {
        Logger.d("CriteoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/CriteoNetworkBridge;->urlOpenStream(Ljava/net/URL;)Ljava/io/InputStream;");
        if (!NetworkBridge.isNetworkEnabled(CRITEO_PACKAGE)) {
            throw new IOException("Network access denied.");
        }
        // start is taken just before the real call, so the monitored duration covers only opening
        // the stream. If openStream throws, monitorRequest is skipped and nothing is recorded.
        long start = System.currentTimeMillis();
        InputStream inputStream = targetInstance.openStream();
        NetworkBridge.monitorRequest(CRITEO_PACKAGE, start, targetInstance.toString());
        return inputStream;
    }

    public static void urlConnectionConnect(URLConnection targetInstance) throws IOException {
        Logger.d("CriteoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/CriteoNetworkBridge;->urlConnectionConnect(Ljava/net/URLConnection;)V");
        if (!NetworkBridge.isNetworkEnabled(CRITEO_PACKAGE)) {
            throw new IOException("Network access denied.");
        }
        long start = System.currentTimeMillis();
        targetInstance.connect();
        // The URL is read after connect returns, so a failed connect throws before any request is
        // reported.
        NetworkBridge.monitorRequest(CRITEO_PACKAGE, start, targetInstance.getURL().toString());
    }

    public static InputStream urlConnectionGetInputStream(URLConnection targetInstance) throws IOException {
        Logger.d("CriteoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/CriteoNetworkBridge;->urlConnectionGetInputStream(Ljava/net/URLConnection;)Ljava/io/InputStream;");
        if (!NetworkBridge.isNetworkEnabled(CRITEO_PACKAGE)) {
            throw new IOException("Network access denied.");
        }
        final long start = System.currentTimeMillis();
        final String url = targetInstance.getURL().toString();

        // Headers are fetched before the body stream and handed with it to CreativeInfoManager.a,
        // which returns the stream the caller actually reads; this may be the original or another
        // object.
        final Map<String, List<String>> headerFields = targetInstance.getHeaderFields();
        final InputStream localInputStreamToUse = CreativeInfoManager.a(CRITEO_PACKAGE, url, targetInstance.getInputStream(), headerFields);

        NetworkBridge.monitorRequest(CRITEO_PACKAGE, start, url);
        // Only an HttpURLConnection whose returned stream is an f gets registered; plain
        // URLConnections or other stream types skip this step.
        if (targetInstance instanceof HttpURLConnection && localInputStreamToUse instanceof f) {
            Logger.d("SafeDKNetwork", "following HttpURLConnection:" + targetInstance + " and stream: " + localInputStreamToUse);

            f safedkInputStream = (f) localInputStreamToUse;
            HttpURLConnection httpURLConnection = (HttpURLConnection) targetInstance;

            // The pair stored here is looked up by the same connection in
            // httpUrlConnectionDisconnect, where stream.a() is called before disconnecting.
            NetworkBridge.b.put(httpURLConnection, safedkInputStream);
            safedkInputStream.a(httpURLConnection);
        }
        return localInputStreamToUse;
    }

    public static OutputStream urlConnectionGetOutputStream(URLConnection targetInstance) throws IOException {
        Logger.d("CriteoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/CriteoNetworkBridge;->urlConnectionGetOutputStream(Ljava/net/URLConnection;)Ljava/io/OutputStream;");
        if (!NetworkBridge.isNetworkEnabled(CRITEO_PACKAGE)) {
            throw new IOException("Network access denied.");
        }
        long start = System.currentTimeMillis();
        OutputStream localOutputStreamToUse;
        // The result of g.a on "connected" is unboxed straight to boolean, so a null result would
        // throw NullPointerException here.
        boolean connected = (boolean) g.a(targetInstance, "connected");
        if (connected) {
            localOutputStreamToUse = targetInstance.getOutputStream();
        } else {
            localOutputStreamToUse = targetInstance.getOutputStream();
        }

        final String url = targetInstance.getURL().toString();
        // The caller writes to the stream that CreativeInfoManager.a returns, not necessarily to
        // the connection's own stream.
        final OutputStream localOutputStream = CreativeInfoManager.a(CRITEO_PACKAGE, url, localOutputStreamToUse);
        NetworkBridge.monitorRequest(CRITEO_PACKAGE, start, url);
        return localOutputStream;
    }

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection targetInstance) throws IOException {
        Logger.d("CriteoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/CriteoNetworkBridge;->httpUrlConnectionGetResponseCode(Ljava/net/HttpURLConnection;)I");
        if (!NetworkBridge.isNetworkEnabled(CRITEO_PACKAGE)) {
            throw new IOException("Network access denied.");
        }
        long start = System.currentTimeMillis();

        int responseCode = targetInstance.getResponseCode();
        String url = targetInstance.getURL().toString();

        // The request is reported before CreativeInfoManager.a(package, url) runs, and both run
        // only after getResponseCode has returned without throwing.
        NetworkBridge.monitorRequest(CRITEO_PACKAGE, start, url);
        CreativeInfoManager.a(CRITEO_PACKAGE, url);
        return responseCode;
    }

    public static String httpUrlConnectionGetResponseMessage(HttpURLConnection targetInstance) throws IOException {
        Logger.d("CriteoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/CriteoNetworkBridge;->httpUrlConnectionGetResponseMessage(Ljava/net/HttpURLConnection;)Ljava/lang/String;");
        if (!NetworkBridge.isNetworkEnabled(CRITEO_PACKAGE)) {
            throw new IOException("Network access denied.");
        }
        long start = System.currentTimeMillis();
        // connected is read before getResponseMessage, which may itself connect. The request is
        // recorded only when the connection was not connected beforehand, so a message read after
        // connect() or getResponseCode adds no second record.
        boolean connected = (boolean) g.a(targetInstance, "connected");
        String responseMessage = targetInstance.getResponseMessage();
        if (!connected) {
            NetworkBridge.monitorRequest(CRITEO_PACKAGE, start, targetInstance.getURL().toString());
        }
        return responseMessage;
    }

    public static void httpUrlConnectionDisconnect(HttpURLConnection targetInstance) {
        Logger.d("CriteoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/CriteoNetworkBridge;->httpUrlConnectionDisconnect(Ljava/net/HttpURLConnection;)V");
        if (!NetworkBridge.isNetworkEnabled(CRITEO_PACKAGE)) {
            // With access off, the connection is left open, since disconnect below is skipped as
            // well.
            return;
        }
        try {
            // Removing the entry stops the map from keeping the connection after it is closed. Any
            // Throwable from lookup or stream.a() is swallowed so that disconnect still runs.
            f stream = NetworkBridge.b.remove(targetInstance);
            if (null != stream) {
                stream.a();
            }
        } catch (Throwable e) {
            //ignored
        }
        targetInstance.disconnect();
    }

    public static void webviewLoadUrl(WebView targetInstance, String url) {
        Logger.d("CriteoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/CriteoNetworkBridge;->webviewLoadUrl(Landroid/webkit/WebView;Ljava/lang/String;)V");
        // With access off, the page is never loaded and the caller gets no signal of this.
        if (!NetworkBridge.isNetworkEnabled(CRITEO_PACKAGE)) {
            return;
        }
        Logger.d("SafeDKNetwork", "webviewLoadUrl. url: " + url);
        NetworkBridge.logWebviewLoadURLRequest(targetInstance, url);
        targetInstance.loadUrl(url);
    }

    public static void webviewLoadDataWithBaseURL(WebView targetInstance, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Logger.d("CriteoNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/CriteoNetworkBridge;->webviewLoadDataWithBaseURL(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
        if (!NetworkBridge.isNetworkEnabled(CRITEO_PACKAGE)) {
            return;
        }
        // The HTML and base URL are passed to CreativeInfoManager.a along with the WebView's
        // toString as an identifier, before the content is loaded.
        CreativeInfoManager.a(baseUrl, data, targetInstance.toString(), CRITEO_PACKAGE);
        targetInstance.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
