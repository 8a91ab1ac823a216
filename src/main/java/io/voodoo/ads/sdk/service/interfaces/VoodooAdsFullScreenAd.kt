/*
 * The interstitial and rewarded API, implemented by FullScreenAdManager. Its show starts an
 * activity that finds the manager again by id.
 */
package io.voodoo.ads.sdk.service.interfaces

interface VoodooAdsFullScreenAd {
    /**
     * The instance id, to pass to VoodooAds.invalidateAdInstance.
     */
    val id: String

    /**
     * Asks the ad server for an ad; the callback hears onAdLoaded or onAdFailedToLoad.
     */
    fun load()

    /**
     * Shows the loaded ad full screen.
     */
    fun show()
}
