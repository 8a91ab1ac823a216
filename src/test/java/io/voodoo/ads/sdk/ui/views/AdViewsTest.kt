/*
 * Robolectric tests that drive the SDK's views directly, with no ad server: the modal bottom
 * sheet, the close button's countdown, the WebView's settings and client callbacks, and how every
 * view behaves while DexBridge.disabled holds an entry. Each test builds views into the shared
 * Activity and advances the main looper through idle so that posted work and timers run. It then
 * reads view state and the calls its listeners heard. The After hook empties DexBridge.disabled,
 * so the entry added by the last test cannot reach the others.
 */
package io.voodoo.ads.sdk.ui.views

import android.app.Activity
import android.os.Looper
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.safedk.android.internal.DexBridge
import io.voodoo.ads.sdk.R
import io.voodoo.ads.sdk.domain.model.AdInfo
import io.voodoo.ads.sdk.domain.model.AdType
import io.voodoo.ads.sdk.service.content.unit.AdUnit
import io.voodoo.ads.sdk.service.core.SdkCore
import io.voodoo.ads.sdk.NoEvents
import io.voodoo.ads.sdk.service.manager.AdManager
import io.voodoo.ads.sdk.ui.views.commun.BaseWebView
import io.voodoo.ads.sdk.ui.views.commun.CloseButton
import io.voodoo.ads.sdk.ui.views.content.AdContent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdViewsTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh Activity.
     */
    private val activity = Robolectric.setupActivity(Activity::class.java)
    /**
     * Nothing in this class answers this URL; the tests check only the view tree, never the page.
     */
    private val asset = AdInfo.AdPayload.Content.Asset(AdInfo.AdPayload.ItemSize.SMALL, "http://localhost/creative")

    @After
    fun enableTheSdk() = DexBridge.disabled.clear()

    /**
     * idleFor runs every main-looper task that falls due within the given time and moves the clock
     * forward; idle(0) runs only what is already due.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun modalPeeksAtTheAdAndTogglesOnItsButton() {
        val modal = ModalAdView(activity)
        activity.setContentView(modal)
        val heard = mutableListOf<String>()
        modal.stateChangeListener = object : ModalAdView.StateChangeListener {
            override fun onCollapsed() { heard += "collapsed" }
            override fun onExpanded() { heard += "expanded" }
        }
        val container = modal.findViewById<FrameLayout>(R.id.va_modal_view_ad_container)
        val button = modal.findViewById<ImageView>(R.id.va_modal_expand_button)

        modal.loadAd(AdUnit(asset), NoEvents())
        idle(0)
        val behavior = BottomSheetBehavior.from(container)
        assertTrue(container.getChildAt(0) is AdContent)
        assertEquals(View.VISIBLE, button.visibility)
        // Peek height is 44% of the modal's height, truncated: a 1000 px modal peeks 440 px.
        assertEquals((modal.height * 0.44f).toInt(), behavior.peekHeight)

        // Forcing COLLAPSED first gives the first click a known state to expand from.
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        idle(1)
        button.performClick()
        idle(1)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.state)
        assertEquals(R.drawable.va__ic_collapse, shadowOf(button.drawable).createdFromResId)
        button.performClick()
        idle(1)
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.state)
        assertEquals(R.drawable.va__ic_expand, shadowOf(button.drawable).createdFromResId)
        // takeLast(2) skips any earlier transitions the listener heard, such as the forced
        // collapse above.
        assertEquals(listOf("expanded", "collapsed"), heard.takeLast(2))

        modal.removeAd()
        assertEquals(1, container.childCount)
        // The container also holds the expand button, so a second removeAd must leave that button
        // in place and only hide it.
        modal.removeAd()
        assertEquals(listOf<View>(button), listOf(container.getChildAt(0)))
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun closeButtonCountsDownThenTakesTaps() {
        val button = CloseButton(activity)
        activity.setContentView(button)
        val timer = button.findViewById<TextView>(R.id.va__closeTimer)
        val picture = button.findViewById<ImageView>(R.id.va__closePicture)
        var taps = 0
        button.setOnClickListener { taps++ }
        // Skip mode is why the picture that appears at the end is the skip icon.
        button.setSkipButton(true)

        button.startCountdown(3)
        idle(1)
        // A countdown of 3 shows "2" after one second.
        assertEquals("2", timer.text.toString())
        // This tap comes during the countdown and must not reach the listener, since taps ends at
        // 1.
        button.performClick()
        button.cancelCountdown()
        idle(5)
        // After cancelCountdown the text stays at "2" however long the looper runs, and the
        // picture stays hidden.
        assertEquals("2", timer.text.toString())
        assertEquals(View.GONE, picture.visibility)

        button.show()
        idle(1)
        // show resumes from where the countdown stopped: 2 becomes 1 after one more second, and
        // two seconds later the timer is gone.
        assertEquals("1", timer.text.toString())
        idle(2)
        assertEquals(View.GONE, timer.visibility)
        assertEquals(View.VISIBLE, picture.visibility)
        assertEquals(R.drawable.va__ic_skip, shadowOf(picture.drawable).createdFromResId)
        button.performClick()
        assertEquals(1, taps)
    }

    @Test
    fun webViewIsLockedDownAndReportsLoads() {
        val webView = BaseWebView(activity)
        webView.disableFileAccess()
        webView.enableJavaScript()
        webView.disableScrollAndZoom()
        with(webView.settings) {
            assertFalse(allowFileAccess || allowContentAccess || allowFileAccessFromFileURLs || allowUniversalAccessFromFileURLs)
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(supportZoom())
        }
        assertFalse(webView.isHorizontalScrollBarEnabled || webView.isVerticalScrollBarEnabled)

        val heard = mutableListOf<String>()
        webView.setWebClientListener(object : BaseWebView.WebClientListener() {
            override fun onLoadFinished() { heard += "finished" }
            override fun onLoadError(error: BaseWebView.WebViewException) { heard += error.message!! }
        })
        // Robolectric's WebView loads no page, so the test calls the installed client's callbacks
        // itself.
        val client = shadowOf(webView).webViewClient
        client.onPageFinished(webView, "http://localhost/page")
        client.onReceivedError(webView, -2, null, null)
        // The error message joins the code, description and URL; with -2, null and null it reads
        // "WebView load error : -2 - null - null".
        assertEquals(listOf("finished", "WebView load error : -2 - null - null"), heard)

        webView.destroy()
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }

    @Test
    fun adViewsDoNothingWhileTheRuntimeDisablesTheSdk() {
        // The manager is built before the disabled set gets its entry; every view below is built
        // after it.
        val adManager = AdManager(activity, "banner-gate", AdType.BANNER, null, SdkCore)
        DexBridge.disabled.add("com.vidcoin")
        val banner = BannerAdView(activity, adManager)
        val modal = ModalAdView(activity)
        val fullScreen = FullScreenAdView(activity)
        val webView = BaseWebView(activity)
        val root = FrameLayout(activity)
        listOf(banner, modal, fullScreen, webView).forEach { root.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        activity.setContentView(root)

        banner.renderBanner()
        modal.loadAd(AdUnit(asset), NoEvents())
        modal.removeAd()
        webView.enableJavaScript()
        idle(1)
        // With the entry present, the views add no children and leave JavaScript off, even after
        // renderBanner, loadAd and enableJavaScript.
        assertEquals(0, banner.childCount + modal.childCount + fullScreen.childCount)
        assertFalse(webView.settings.javaScriptEnabled)
        for (view in listOf(banner, modal, fullScreen, webView)) {
            // Every view measures zero in both directions, although each was added with
            // MATCH_PARENT.
            assertEquals(0, view.measuredWidth + view.measuredHeight)
        }
    }
}
