/*
 * Receives ad events from AdManager.notify. SdkCore implements every event for logging, and a
 * game's callback hears each event after the manager's own listener.
 */
package io.voodoo.ads.sdk.service.interfaces

/**
 * The ad events the game hears, each with the ad instance id. Every event has an empty default,
 * so a game overrides only the ones it needs.
 */
interface VoodooAdsCallBack {
    fun onAdLoaded(adInstanceId: String) { }
    fun onAdFailedToLoad(adInstanceId: String, error: String) { }
    fun onAdStarted(adInstanceId: String) { }
    fun onAdShown(adInstanceId: String) { }
    fun onAdDismissed(adInstanceId: String) { }
    fun onRewardEarned(adInstanceId: String) { }
}
