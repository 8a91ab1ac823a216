/*
 * Passes one WebView page-finished event for a single ad package on to the creative manager. The
 * first debug log always runs. The url log and the onResourceLoaded report run only after the
 * network check passes.
 */
package com.safedk.android.internal.partials;

import android.webkit.WebView;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

/**
 * Each method stands in for one platform WebView callback made on behalf of the "com.vidcoin"
 * package. It first checks NetworkBridge.isNetworkEnabled and, when that allows it, reports to
 * the monitoring runtime.
 */
public class VoodooAdsNetworkBridge {
    private static final String VOODOO_ADS_PACKAGE = "com.vidcoin";

    public static void webViewOnPageFinished(WebView view, String url) {
        Logger.d("VoodooAdsNetwork|SafeDK: Partial-Network> Lcom/safedk/android/internal/partials/VoodooAdsNetworkBridge;->webViewOnPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V");
        // A disabled package returns here, so the creative manager never hears about this page.
        if (!NetworkBridge.isNetworkEnabled(VOODOO_ADS_PACKAGE)) {
            return;
        }
        Logger.d("SafeDKNetwork", "webViewOnPageFinished. url: " + url);
        CreativeInfoManager.onResourceLoaded(VOODOO_ADS_PACKAGE, view, url);
    }
}
