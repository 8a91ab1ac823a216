/*
 * Requests an ad on the HTTP thread, parses it, and posts the result to the main thread. There it
 * becomes the current ad, with its units keyed by size. Views and the full-screen activity report
 * back through onShown, onStarted and onDismissed. Every event passes through notify, which tells
 * the manager's own listener first and then the game's callback, if one is set.
 */
package io.voodoo.ads.sdk.service.manager

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import io.voodoo.ads.sdk.core.errors.model.ErrorType
import io.voodoo.ads.sdk.domain.model.AdInfo
import io.voodoo.ads.sdk.domain.model.AdType
import io.voodoo.ads.sdk.service.content.unit.AdUnit
import io.voodoo.ads.sdk.service.core.SdkCore
import io.voodoo.ads.sdk.service.errors.ErrorReporter
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsBannerAd
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsCallBack
import io.voodoo.ads.sdk.service.network.HttpClient
import io.voodoo.ads.sdk.ui.views.BannerAdView

/**
 * Loads one ad at a time for a type and zone, and tells the game's callback and the SDK
 * (adEventListener) what happens to it.
 */
open class AdManager(
    protected val context: Context,
    override val id: String,
    val adType: AdType,
    val zoneId: String?,
    private val adEventListener: VoodooAdsCallBack
) : VoodooAdsBannerAd, AdIdResolver {

    var voodooAdsCallback: VoodooAdsCallBack? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private var currentAd: AdInfo? = null
    private var shown = false

    /**
     * The current ad's units, keyed by item size id.
     */
    var adUnits: Map<String, AdUnit> = emptyMap()
        private set

    fun currentAd(): AdInfo? = currentAd

    fun currentUnit(): AdUnit? = adUnits.values.firstOrNull()

    fun isShown(): Boolean = shown

    override fun load() {
        // The query follows the call order, for example
        // type=BANNER&zone=home&gdpr=false&consent=true. zone is left out when zoneId is null, and
        // the GDPR values are read at request time.
        val url = Uri.parse("${SdkCore.serverUrl}/ad").buildUpon()
            .appendQueryParameter("type", adType.name)
            .apply { zoneId?.let { appendQueryParameter("zone", it) } }
            .appendQueryParameter("gdpr", SdkCore.isGdprApplicable.toString())
            .appendQueryParameter("consent", SdkCore.hasUserConsent.toString())
            .build().toString()
        HttpClient.execute {
            try {
                val adInfo = AdInfo.fromJson(HttpClient.request(url))
                // Results are posted to the main looper, so state changes and callbacks happen
                // there and not on the network thread.
                mainHandler.post { onLoaded(adInfo) }
            } catch (e: Exception) {
                // Parse errors also land here, because fromJson runs inside the try.
                ErrorReporter.getInstance().report(e, ErrorType.AD_LOADING)
                mainHandler.post { notify { it.onAdFailedToLoad(id, e.toString()) } }
            }
        }
    }

    private fun onLoaded(adInfo: AdInfo) {
        currentAd = adInfo
        // Reset for each new ad, so the new ad's first ready asset reports SHOWN again.
        shown = false
        // Two assets with the same size share one entry, which holds the later asset.
        adUnits = adInfo.payload().content.assets.associate { it.itemSize.id to AdUnit(it) }
        notify { it.onAdLoaded(id) }
    }

    override fun show(container: ViewGroup) {
        val bannerAdView = BannerAdView(context, this)
        container.addView(bannerAdView)
        bannerAdView.renderBanner()
    }

    fun onShown() {
        shown = true
        notify { it.onAdShown(id) }
    }

    fun onStarted() = notify { it.onAdStarted(id) }

    fun onDismissed() = notify { it.onAdDismissed(id) }

    protected fun notify(event: (VoodooAdsCallBack) -> Unit) {
        event(adEventListener)
        voodooAdsCallback?.let(event)
    }
}
