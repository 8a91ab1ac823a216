/*
 * End-to-end Robolectric tests that show loaded ads against the local server from AdServerRule.
 * They cover a banner in a caller's container, interstitial and rewarded ads in
 * FullScreenAdActivity, and how FullScreenAdView lays out a scene. loaded attaches a
 * RecordingCallBack, starts the load and blocks until "loaded" is recorded. finishPage calls the
 * WebView client's onPageFinished, because Robolectric's WebView never loads a page and the
 * trackers and callbacks under test follow that event. The requests the server got are then
 * awaited with awaitRequest or counted in received.
 */
package io.voodoo.ads.sdk.ui.views

import android.app.Activity
import android.content.res.Configuration
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import io.voodoo.ads.sdk.AdServerRule
import io.voodoo.ads.sdk.RecordingCallBack
import io.voodoo.ads.sdk.VoodooAds
import io.voodoo.ads.sdk.domain.model.AdInfo
import io.voodoo.ads.sdk.domain.model.AdInfo.AdPayload.ItemSize
import io.voodoo.ads.sdk.domain.model.AdType
import io.voodoo.ads.sdk.service.core.SdkCore
import io.voodoo.ads.sdk.NoEvents
import io.voodoo.ads.sdk.service.manager.AdManager
import io.voodoo.ads.sdk.service.manager.FullScreenAdManager
import io.voodoo.ads.sdk.ui.activities.FullScreenAdActivity
import io.voodoo.ads.sdk.ui.views.commun.BaseWebView
import io.voodoo.ads.sdk.ui.views.commun.CloseButton
import io.voodoo.ads.sdk.ui.views.content.AdContent
import io.voodoo.ads.sdk.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShowingAdsTest {
    @get:Rule
    val adServer = AdServerRule()

    private val activity = Robolectric.setupActivity(Activity::class.java)

    /**
     * Returning the same manager typed as T lets callers keep its subtype.
     */
    private fun <T : AdManager> loaded(callback: RecordingCallBack, adManager: T): T {
        adManager.voodooAdsCallback = callback
        adManager.load()
        waitFor("the ad") { "loaded" in callback.events }
        return adManager
    }

    /**
     * The BaseWebView is expected to be the AdContent's first child.
     */
    private fun webViewOf(content: AdContent) = content.getChildAt(0) as BaseWebView

    // what the WebView does once its page has loaded
    private fun finishPage(webView: BaseWebView) = shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)

    @Test
    fun bannerShowsInAContainerAndTracksItsStates() {
        val callback = RecordingCallBack()
        val banner = loaded(callback, VoodooAds.getBannerAdInstance(activity, callback, "home") as AdManager)
        val container = FrameLayout(activity)
        activity.setContentView(container)

        banner.show(container)
        // The view chain is container, then BannerAdView, then AdContent.
        val content = (container.getChildAt(0) as BannerAdView).getChildAt(0) as AdContent
        val webView = webViewOf(content)
        val adId = banner.currentAd()!!.id
        // The creative URL comes from the ad the server built, so it carries that ad's id before
        // its size.
        assertEquals("${adServer.server.url()}/creative?ad=$adId&size=small", shadowOf(webView).lastLoadedUrl)
        assertFalse(webView.settings.allowFileAccess)

        // the page finishes twice: SHOWN once, a click tracker each time
        finishPage(webView)
        finishPage(webView)
        adServer.awaitRequest("GET /track?event=shown&ad=$adId&instance=${banner.id}")
        // Both click requests are counted by polling, since awaitRequest looks for a single
        // request.
        waitFor("two clicks") { adServer.server.received.count { it.startsWith("GET /click?ad=$adId") } == 2 }
        assertTrue(banner.isShown())

        // Taking the banner out of the container is what sends the DISMISSED tracker.
        container.removeAllViews()
        adServer.awaitRequest("GET /track?event=dismissed&ad=$adId")
        assertEquals(1, adServer.server.received.count { it.startsWith("GET /track?event=shown") })
        // The banner's events arrive in load, start, show, dismiss order, each only once.
        assertEquals(listOf("loaded", "started", "shown", "dismissed"), callback.events)
    }

    private fun showFullScreen(adType: AdType): Pair<RecordingCallBack, FullScreenAdManager> {
        val callback = RecordingCallBack()
        val app = RuntimeEnvironment.getApplication()
        // Both kinds of ad are requested with the application as context, so the started intent is
        // read from the application's shadow.
        val ad = if (adType == AdType.REWARDED) VoodooAds.getRewardedAdInstance(app, callback, "bonus")
        else VoodooAds.getInterstitialAdInstance(app, callback, "level")
        val adManager = loaded(callback, ad as FullScreenAdManager)
        ad.show()
        // Robolectric records the intent from show but launches nothing, so the test builds
        // FullScreenAdActivity from that intent itself.
        val intent = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(FullScreenAdActivity::class.java, intent).setup()
        // The activity's root holds the ad view at index 0 and the close button at index 1.
        val root = controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val adView = root.getChildAt(0) as FullScreenAdView
        val closeButton = root.getChildAt(1) as CloseButton
        val webViews = (0 until adView.childCount).map { webViewOf(adView.getChildAt(it) as AdContent) }
        // The server lists the large asset before the small one, yet the views come small first.
        assertEquals(listOf("small", "large"), webViews.map { shadowOf(it).lastLoadedUrl.substringAfter("size=") })

        webViews.forEach { finishPage(it) }
        controller.pause()
        // Pausing and resuming the activity reaches every WebView of the scene.
        assertTrue(webViews.all { shadowOf(it).wasOnPauseCalled() })
        controller.resume()
        assertTrue(webViews.all { shadowOf(it).wasOnResumeCalled() })

        // taps do nothing until the countdown ends
        assertFalse(closeButton.performClick())
        // Six seconds of looper time let the countdown run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(closeButton.performClick())
        assertTrue(controller.get().isFinishing)
        // Closing empties the ad view and destroys each WebView, and the DISMISSED tracker carries
        // both the ad id and the instance id.
        assertEquals(0, adView.childCount)
        assertTrue(webViews.all { shadowOf(it).wasDestroyCalled() })
        adServer.awaitRequest("GET /track?event=dismissed&ad=${adManager.currentAd()!!.id}&instance=${adManager.id}")
        assertEquals(1, adServer.server.received.count { it.startsWith("GET /track?event=shown") })
        return callback to adManager
    }

    @Test
    fun interstitialShowsFullScreenUntilClosed() {
        val (callback, adManager) = showFullScreen(AdType.INTERSTITIAL)
        // "started" appears twice for this two-creative ad, against once for the one-creative
        // banner.
        assertEquals(listOf("loaded", "started", "started", "shown", "dismissed"), callback.events)

        // an instance no longer cached finishes its activity at once
        VoodooAds.invalidateAdInstance(adManager.id)
        adManager.show()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // With the instance invalidated, create alone is enough for the activity to be finishing.
        assertTrue(Robolectric.buildActivity(FullScreenAdActivity::class.java, intent).create().get().isFinishing)
    }

    @Test
    fun rewardedClosedByItsButtonEarnsTheReward() {
        val (callback, _) = showFullScreen(AdType.REWARDED)
        // The reward comes after "shown" and before "dismissed", once the countdown has let the
        // close button work.
        assertEquals(listOf("loaded", "started", "started", "shown", "reward", "dismissed"), callback.events)
    }

    /**
     * These asset URLs carry only the size, with no ad id.
     */
    private fun asset(size: ItemSize) = AdInfo.AdPayload.Content.Asset(size, "${adServer.server.url()}/creative?size=${size.id}")

    @Test
    @Config(qualifiers = "land")
    fun sceneSortsAssetsWeighsThemAndSkipsThoseWithoutUnit() {
        val callback = RecordingCallBack()
        // a banner's ad has a unit for SMALL only
        val adManager = loaded(callback, FullScreenAdManager(activity, "scene", AdType.BANNER, null, SdkCore))
        val adView = FullScreenAdView(activity)
        val scene = AdInfo.AdPayload.Content(listOf(asset(ItemSize.LARGE), asset(ItemSize.SMALL), asset(ItemSize.SMALL)))

        adView.loadScene(adManager, scene, NoEvents())
        assertEquals(LinearLayout.HORIZONTAL, adView.orientation)
        // Of LARGE, SMALL and SMALL only the two SMALL assets get a view, because this manager's
        // ad has a unit for SMALL only.
        assertEquals(2, adView.childCount)
        val params = adView.getChildAt(0).layoutParams as LinearLayout.LayoutParams
        assertEquals(0.44f, params.weight)
        // In landscape the children sit side by side, and each has width 0 so that its weight
        // alone sets its share: 0.44 here.
        assertEquals(0, params.width)

        val interstitial = loaded(RecordingCallBack(), FullScreenAdManager(activity, "scene2", AdType.INTERSTITIAL, null, SdkCore))
        // Switching to portrait before the second loadScene reuses the same view and checks that
        // its orientation follows the new configuration.
        RuntimeEnvironment.setQualifiers("port")
        adView.loadScene(interstitial, AdInfo.AdPayload.Content(listOf(asset(ItemSize.LARGE), asset(ItemSize.SMALL))), NoEvents())
        assertEquals(LinearLayout.VERTICAL, adView.orientation)
        val large = adView.getChildAt(1).layoutParams as LinearLayout.LayoutParams
        // Sorted small first, the large asset sits at index 1 with weight 0.56 and height 0, so
        // the two weights add up to 1.
        assertEquals(listOf(0.56f, 0), listOf(large.weight, large.height))
        assertEquals(Configuration.ORIENTATION_PORTRAIT, activity.resources.configuration.orientation)
    }
}
