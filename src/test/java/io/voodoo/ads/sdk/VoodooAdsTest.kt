/*
 * Drives the SDK end to end against the local server. It covers initialization and GDPR settings,
 * the query a load sends, verbose logging, caching of full-screen instances by type and zone, load
 * success and failure, and the tracker, click and error requests. Loads finish on the HTTP thread,
 * so tests wait through waitFor before checking state.
 */
package io.voodoo.ads.sdk

import android.util.Log
import org.robolectric.RuntimeEnvironment
import android.content.Context
import io.voodoo.ads.sdk.core.errors.model.ErrorType
import io.voodoo.ads.sdk.domain.model.AdInfo
import io.voodoo.ads.sdk.service.core.SdkCore
import io.voodoo.ads.sdk.service.errors.ErrorReporter
import io.voodoo.ads.sdk.service.manager.AdManager
import io.voodoo.ads.sdk.service.manager.FullScreenAdManager
import io.voodoo.ads.sdk.service.render.AdRenderer
import io.voodoo.ads.sdk.service.utils.ClickTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VoodooAdsTest {
    @get:Rule
    val adServer = AdServerRule()

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Waits for any event, so the helper returns after either loaded or failed.
     */
    private fun loaded(callback: RecordingCallBack, adManager: AdManager): AdManager {
        adManager.load()
        waitFor("the ad") { callback.events.isNotEmpty() }
        return adManager
    }

    @Test
    fun initializeSetsGdprDefaultsAndNamesTheSdk() {
        // SdkCore is a single object for the whole run, so the flag is forced back to false
        // through reflection to see initialize set it.
        SdkCore::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(SdkCore, false)
        assertFalse(VoodooAds.isInitialized)

        VoodooAds.initialize(context, isGDPRApplicable = false, hasUserConsent = true)
        assertTrue(VoodooAds.isInitialized)
        assertFalse(SdkCore.isGdprApplicable)
        assertTrue(SdkCore.hasUserConsent)

        // The one-argument form resets GDPR to applicable and consent to false, undoing the values
        // above.
        VoodooAds.initialize(context)
        assertTrue(SdkCore.isGdprApplicable)
        assertFalse(SdkCore.hasUserConsent)
        assertEquals("VoodooAds", VoodooAds.name)
        assertEquals("1.0.0", VoodooAds.version)
    }

    @Test
    fun gdprTravelsWithTheNextRequestAndVerboseLogsEvents() {
        VoodooAds.initialize(context)
        VoodooAds.updateGDPRStatus(isGDPRApplicable = false, hasUserConsent = true)
        VoodooAds.setVerbose(true)
        val callback = RecordingCallBack()
        val banner = loaded(callback, VoodooAds.getBannerAdInstance(context, callback, "home") as AdManager)
        // Parameters appear in the order load appends them, and the GDPR values are the ones set
        // before the load.
        assertEquals("GET /ad?type=BANNER&zone=home&gdpr=false&consent=true", adServer.awaitRequest("GET /ad"))
        assertTrue(ShadowLog.getLogsForTag("VoodooAds").any { it.msg == "onAdLoaded: ${banner.id}" })

        VoodooAds.setVerbose(false)
        ShadowLog.clear()
        callback.events.clear()
        loaded(callback, banner)
        // With verbose off, the second load writes no debug line.
        assertTrue(ShadowLog.getLogsForTag("VoodooAds").none { it.type == Log.DEBUG })
    }

    @Test
    fun fullScreenInstancesAreCachedByTypeAndZone() {
        val first = RecordingCallBack()
        val latest = RecordingCallBack()
        val interstitial = VoodooAds.getInterstitialAdInstance(context, first, "level")
        // A second request for the same type and zone returns the cached manager but swaps in the
        // latest callback.
        assertSame(interstitial, VoodooAds.getInterstitialAdInstance(context, latest, "level"))
        assertSame(latest, (interstitial as FullScreenAdManager).voodooAdsCallback)
        assertNotSame(interstitial, VoodooAds.getInterstitialAdInstance(context, latest, "shop"))
        assertNotSame(interstitial, VoodooAds.getRewardedAdInstance(context, latest, "level"))
        // Banners are not cached: each call returns a new manager.
        assertNotSame(VoodooAds.getBannerAdInstance(context), VoodooAds.getBannerAdInstance(context))

        VoodooAds.getInterstitialAdInstance(context, null, "level")
        // A null callback also replaces the stored one, which clears it.
        assertNull(interstitial.voodooAdsCallback)
        // After invalidation the id no longer resolves, and the next request builds a new manager.
        VoodooAds.invalidateAdInstance(interstitial.id)
        assertNull(VoodooAds.getFullScreenManagerById(interstitial.id))
        assertNotSame(interstitial, VoodooAds.getInterstitialAdInstance(context, latest, "level"))
    }

    @Test
    fun loadReadsTheAdFromTheServer() {
        VoodooAds.initialize(context)
        val callback = RecordingCallBack()
        val rewarded = loaded(callback, VoodooAds.getRewardedAdInstance(context, callback, "bonus") as AdManager)
        // Loading alone produces only the loaded event.
        assertEquals(listOf("loaded"), callback.events)
        assertEquals("GET /ad?type=REWARDED&zone=bonus&gdpr=true&consent=false", adServer.awaitRequest("GET /ad"))
        // The server's ad has one asset per size, so both size ids become unit keys.
        assertEquals(setOf("small", "large"), rewarded.adUnits.keys)
        // The click tracker points back at the server and carries the ad id.
        assertEquals("${adServer.server.url()}/click?ad=${rewarded.currentAd()!!.id}", rewarded.currentAd()!!.payload().clickTracker)
    }

    @Test
    fun loadFailsWhenTheServerIsDown() {
        // With the server stopped, the request throws. That reports AD_LOADING at error level and
        // then posts failed.
        adServer.server.stop()
        val callback = RecordingCallBack()
        val banner = loaded(callback, VoodooAds.getBannerAdInstance(context, callback) as AdManager)
        assertEquals(listOf("failed"), callback.events)
        // A failed load leaves no current ad.
        assertNull(banner.currentAd())
        assertTrue(ShadowLog.getLogsForTag("VoodooAds").any { it.type == Log.ERROR && it.msg.startsWith("AD_LOADING") })
    }

    @Test
    fun trackingRequestsReachTheServer() {
        val callback = RecordingCallBack()
        val interstitial = loaded(callback, VoodooAds.getInterstitialAdInstance(context, callback, "level") as AdManager)
        val ad = interstitial.currentAd()!!
        // Each of these sends is queued on the single HTTP thread, in order.
        AdRenderer.create().render(context, AdInfo.AdState.SHOWN, ad, interstitial, "Test")
        AdRenderer.create().render(context, AdInfo.AdState.DISMISSED, ad, interstitial, "Test")
        ClickTracker.track(context, ad.payload())
        ErrorReporter.getInstance().report(IllegalStateException("broken scene"), ErrorType.SCENE_LOADING)

        // The instance id is appended after the tracker's own parameters.
        assertEquals("GET /track?event=shown&ad=${ad.id}&instance=${interstitial.id}", adServer.awaitRequest("GET /track?event=shown"))
        adServer.awaitRequest("GET /track?event=dismissed&ad=${ad.id}&instance=${interstitial.id}")
        adServer.awaitRequest("GET /click?ad=${ad.id}")
        // The error report is a POST whose JSON names the error type.
        assertTrue(adServer.awaitRequest("POST /error").contains("\"type\":\"SCENE_LOADING\""))
    }
}
