/*
 * Shows a banner ad inside a FrameLayout and reacts to the asset events it receives as an
 * AdEventsListener. renderBanner swaps the children for content built from the AdManager's current
 * unit. The asset callbacks then pass shown, dismissed and started changes to the AdManager and to
 * an AdRenderer. The render method and every callback run their bodies through measured, so when
 * DexBridge reports SDK_PACKAGE disabled only a log line is written and onMeasure gives the view
 * zero size.
 */
package io.voodoo.ads.sdk.ui.views

import android.annotation.SuppressLint
import android.arch.lifecycle.LifecycleObserver
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.safedk.android.analytics.StartTimeStats
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger
import io.voodoo.ads.sdk.domain.model.AdInfo
import io.voodoo.ads.sdk.service.content.unit.AdUnit
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import io.voodoo.ads.sdk.service.manager.AdManager
import io.voodoo.ads.sdk.service.render.AdRenderer
import io.voodoo.ads.sdk.service.utils.ClickTracker
import io.voodoo.ads.sdk.ui.views.content.AdContent

@SuppressLint("ViewConstructor")
class BannerAdView(context: Context,
                   adManager: AdManager) : FrameLayout(context), LifecycleObserver, AdEventsListener {

    // Only assigned while the SDK is enabled; every use below is gated the same way.
    private lateinit var adManager: AdManager

    init {
        Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/BannerAdView;-><init>(Landroid/content/Context;Lio/voodoo/ads/sdk/service/a/a;)V")
        // The manager is stored only when this returns true, and stopMeasure below runs either
        // way; reading the lateinit field before it is assigned throws.
        if (DexBridge.startMeasureIfSDKEnabled("com.vidcoin|Lio/voodoo/ads/sdk/ui/views/BannerAdView;-><init>(Landroid/content/Context;Lio/voodoo/ads/sdk/service/a/a;)V")) {
            this.adManager = adManager
        }
        StartTimeStats.getInstance().stopMeasure("Lio/voodoo/ads/sdk/ui/views/BannerAdView;-><init>(Landroid/content/Context;Lio/voodoo/ads/sdk/service/a/a;)V")
    }

    // Logs the call and runs the block only while the SDK is enabled, timing it.
    private inline fun measured(signature: String, block: () -> Unit) {
        Logger.d("VoodooAds|SafeDK: Execution> $signature")
        // When disabled, the early return skips the block and both timing calls.
        if (!DexBridge.isSDKEnabled(SDK_PACKAGE)) {
            return
        }
        val stats = StartTimeStats.getInstance()
        stats.startMeasure(SDK_PACKAGE, signature)
        block()
        stats.stopMeasure(signature)
    }

    fun renderBanner() = measured("Lio/voodoo/ads/sdk/ui/views/BannerAdView;->a()V") {
        // With no current unit the old children stay, because removeAllViews runs only once a
        // replacement exists.
        adManager.currentUnit()?.let { unit ->
            removeAllViews()
            // Inside apply, this is the new content, which is why the outer view needs a label.
            // The content is prepared first and attached only if it is a View.
            unit.createContent(context, this).apply {
                prepare()
                (this as? View)?.let { this@BannerAdView.addView(it) }
            }
        }
    }

    private fun notifyState(state: AdInfo.AdState) = measured("Lio/voodoo/ads/sdk/ui/views/BannerAdView;->a(Lio/voodoo/ads/sdk/domain/model/c\$b;)V") {
        // Each call builds a new AdRenderer; with no current ad nothing is rendered.
        adManager.currentAd()?.let { adInfo ->
            AdRenderer.create().apply {
                render(context, state, adInfo, adManager, "BannerAdView")
            }
        }
    }

    override fun onAssetReady(asset: AdInfo.AdPayload.Content.Asset) = measured("Lio/voodoo/ads/sdk/ui/views/BannerAdView;->a(Lio/voodoo/ads/sdk/domain/model/c\$a\$c\$a;)V") {
        // The SHOWN render and onShown are skipped once the manager reports it is shown, but click
        // tracking below runs for every ready asset.
        if (adManager.isShown().not()) {
            notifyState(AdInfo.AdState.SHOWN)
            adManager.onShown()
        }
        adManager.currentAd()?.let { adInfo ->
            ClickTracker.track(context, adInfo.payload())
        }
    }

    override fun onAssetDismissed(asset: AdInfo.AdPayload.Content.Asset) = measured("Lio/voodoo/ads/sdk/ui/views/BannerAdView;->b(Lio/voodoo/ads/sdk/domain/model/c\$a\$c\$a;)V") {
        // The manager hears of the dismissal before DISMISSED is rendered, and that render still
        // needs currentAd to be non-null afterwards.
        adManager.onDismissed()
        notifyState(AdInfo.AdState.DISMISSED)
    }

    override fun onAssetStarted(asset: AdInfo.AdPayload.Content.Asset) = measured("Lio/voodoo/ads/sdk/ui/views/BannerAdView;->c(Lio/voodoo/ads/sdk/domain/model/c\$a\$c\$a;)V") { adManager.onStarted() }

    /**
     * Ended events are only logged and timed.
     */
    override fun onAssetEnded(asset: AdInfo.AdPayload.Content.Asset) = measured("Lio/voodoo/ads/sdk/ui/views/BannerAdView;->d(Lio/voodoo/ads/sdk/domain/model/c\$a\$c\$a;)V") { }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes no space while the SDK is disabled.
        if (!DexBridge.isSDKEnabled(SDK_PACKAGE)) {
            // super.onMeasure is not called, so children are not measured.
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    companion object {
        private const val SDK_PACKAGE = "com.vidcoin"

        init {
            Logger.d("VoodooAds|SafeDK: Execution> Lio/voodoo/ads/sdk/ui/views/BannerAdView;-><clinit>()V")
            // When enabled, this only records a measurement that starts and stops at once.
            if (DexBridge.isSDKEnabled(SDK_PACKAGE)) {
                val stats = StartTimeStats.getInstance()
                stats.startMeasure(SDK_PACKAGE, "Lio/voodoo/ads/sdk/ui/views/BannerAdView;-><clinit>()V")
                stats.stopMeasure("Lio/voodoo/ads/sdk/ui/views/BannerAdView;-><clinit>()V")
            }
        }
    }
}
