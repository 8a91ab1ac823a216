/*
 * Keeps the SDK's global settings in one shared object. initialize sets GDPR and consent together
 * and marks the SDK ready, while the setters change single values later. The server address comes
 * from a system property on every access, so changing the property redirects the next request. As
 * a VoodooAdsCallBack it only logs events, and only while verbose is on.
 */
package io.voodoo.ads.sdk.service.core

import android.content.Context
import android.util.Log
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsCallBack

/**
 * The SDK's state: initialization, GDPR, consent and verbose mode. It hears every ad event of
 * every manager and logs them while verbose.
 */
object SdkCore : VoodooAdsCallBack {
    private const val TAG = "VoodooAds"
    private const val SDK_VERSION = "1.0.0"
    private const val SDK_NAME = "VoodooAds"

    /**
     * The system property that holds the ad server's address.
     */
    const val SERVER_URL_PROPERTY = "voodooads.server.url"
    private const val DEFAULT_SERVER_URL = "http://localhost:8080"

    var isInitialized = false
        private set
    var isGdprApplicable = true
        private set
    var hasUserConsent = false
        private set
    var isVerbose = false
        private set

    val version: String get() = SDK_VERSION
    val name: String get() = SDK_NAME
    /**
     * Read on each access, so a property set after startup still applies. Without the property the
     * default is used.
     */
    val serverUrl: String get() = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL)

    /**
     * The short form means GDPR applies and consent is false, which also overwrites values set
     * earlier.
     */
    fun initialize(context: Context) = initialize(context, true, false)

    fun initialize(context: Context, isGDPRApplicable: Boolean, hasUserConsent: Boolean) {
        setGdprApplicable(isGDPRApplicable)
        setUserConsent(hasUserConsent)
        isInitialized = true
    }

    fun setGdprApplicable(isGDPRApplicable: Boolean) {
        isGdprApplicable = isGDPRApplicable
    }

    fun setUserConsent(hasUserConsent: Boolean) {
        this.hasUserConsent = hasUserConsent
    }

    fun setVerbose(isVerbose: Boolean) {
        this.isVerbose = isVerbose
    }

    private fun log(event: String, adInstanceId: String) {
        // Example: onAdLoaded for banner-default logs "onAdLoaded: banner-default" at debug level.
        if (isVerbose) Log.d(TAG, "$event: $adInstanceId")
    }

    override fun onAdLoaded(adInstanceId: String) = log("onAdLoaded", adInstanceId)
    override fun onAdFailedToLoad(adInstanceId: String, error: String) = log("onAdFailedToLoad ($error)", adInstanceId)
    override fun onAdStarted(adInstanceId: String) = log("onAdStarted", adInstanceId)
    override fun onAdShown(adInstanceId: String) = log("onAdShown", adInstanceId)
    override fun onAdDismissed(adInstanceId: String) = log("onAdDismissed", adInstanceId)
    override fun onRewardEarned(adInstanceId: String) = log("onRewardEarned", adInstanceId)
}
