/*
 * AdContent calls these when its page starts loading, finishes loading, is finished, or leaves the
 * window. FullScreenAdActivity turns them into manager events.
 */
package io.voodoo.ads.sdk.service.interfaces

import io.voodoo.ads.sdk.domain.model.AdInfo

/**
 * What an AdContent tells about its asset.
 */
interface AdEventsListener {
    fun onAssetReady(asset: AdInfo.AdPayload.Content.Asset)
    fun onAssetDismissed(asset: AdInfo.AdPayload.Content.Asset)
    fun onAssetStarted(asset: AdInfo.AdPayload.Content.Asset)
    fun onAssetEnded(asset: AdInfo.AdPayload.Content.Asset)
}
