/*
 * The banner API a game uses. AdManager implements it, and its show adds a new view to the
 * container on each call.
 */
package io.voodoo.ads.sdk.service.interfaces

import android.view.ViewGroup

interface VoodooAdsBannerAd {
    /**
     * Asks the ad server for an ad; the callback hears onAdLoaded or onAdFailedToLoad.
     */
    fun load()

    /**
     * Shows the loaded ad in the given container.
     */
    fun show(container: ViewGroup)
}
