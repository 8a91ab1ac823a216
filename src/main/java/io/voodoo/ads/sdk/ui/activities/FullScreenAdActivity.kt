/*
 * Finds the manager by the id in its intent and puts the ad view under a corner close button. It
 * then loads the current ad's scene with itself as the asset listener. The first ready asset sends
 * the SHOWN tracker and calls onShown, and a started asset becomes onStarted. Closing removes the
 * creatives, sends the DISMISSED tracker and calls onClosed before finishing. Pause and resume are
 * passed on to the creatives and the countdown.
 */
package io.voodoo.ads.sdk.ui.activities

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import io.voodoo.ads.sdk.VoodooAds
import io.voodoo.ads.sdk.domain.model.AdInfo
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import io.voodoo.ads.sdk.service.manager.FullScreenAdManager
import io.voodoo.ads.sdk.service.render.AdRenderer
import io.voodoo.ads.sdk.ui.views.FullScreenAdView
import io.voodoo.ads.sdk.ui.views.commun.CloseButton

/**
 * Shows the current ad of the FullScreenAdManager whose id it is started with, under a close
 * button that counts down. Finishes at once when that manager is no longer cached.
 */
class FullScreenAdActivity : Activity(), AdEventsListener {

    private lateinit var adManager: FullScreenAdManager
    private lateinit var adView: FullScreenAdView
    private lateinit var closeButton: CloseButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = intent.getStringExtra(EXTRA_AD_MANAGER_ID)?.let { VoodooAds.getFullScreenManagerById(it) }
        val adInfo = manager?.currentAd()
        // A missing extra, a manager no longer cached, or a manager with no loaded ad all give
        // null here. The activity then finishes without creating any views.
        if (adInfo == null) {
            finish()
            return
        }
        adManager = manager
        adView = FullScreenAdView(this)
        closeButton = CloseButton(this)
        // Converts 48 dp to pixels: at density 2.0 that is 96 px.
        val buttonSize = (CLOSE_BUTTON_DP * resources.displayMetrics.density).toInt()
        setContentView(FrameLayout(this).apply {
            addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(closeButton, FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.TOP or Gravity.END))
        })
        // Passes this activity as the listener, so asset events come back to the overrides below.
        adView.loadScene(manager, adInfo.payload().content, this)
        closeButton.setOnClickListener { close() }
        closeButton.startCountdown(CLOSE_DELAY_SECONDS)
    }

    override fun onPause() {
        super.onPause()
        // The views stay unset when onCreate finished early, so these lifecycle calls skip them.
        if (!::adView.isInitialized) return
        adView.pauseCreatives()
        closeButton.cancelCountdown()
    }

    override fun onResume() {
        super.onResume()
        if (!::adView.isInitialized) return
        adView.resumeCreatives()
        closeButton.show()
    }

    private fun close() {
        adView.removeCreatives()
        // The tracker is queued before onClosed, so it goes out ahead of the reward and dismissed
        // events.
        render(AdInfo.AdState.DISMISSED)
        adManager.onClosed()
        finish()
    }

    private fun render(state: AdInfo.AdState) {
        adManager.currentAd()?.let { AdRenderer.create().render(this, state, it, adManager, "FullScreenAdActivity") }
    }

    override fun onAssetReady(asset: AdInfo.AdPayload.Content.Asset) {
        // Only the first ready asset reports SHOWN.
        if (!adManager.isShown()) {
            render(AdInfo.AdState.SHOWN)
            adManager.onShown()
        }
    }

    override fun onAssetStarted(asset: AdInfo.AdPayload.Content.Asset) = adManager.onStarted()

    // The ad is dismissed once, by its close button, not by each asset.
    override fun onAssetDismissed(asset: AdInfo.AdPayload.Content.Asset) { }

    override fun onAssetEnded(asset: AdInfo.AdPayload.Content.Asset) { }

    companion object {
        const val EXTRA_AD_MANAGER_ID = "io.voodoo.ads.sdk.AD_MANAGER_ID"
        private const val CLOSE_DELAY_SECONDS = 5
        private const val CLOSE_BUTTON_DP = 48
    }
}
