/*
 * Launches UnityPlayerActivity under Robolectric and feeds it input and lifecycle calls, then
 * prints what the player recorded. It then calls VoodooAds with a callback that prints each event
 * and appends it to heard. A local AdServer's address is put into the system property before any
 * VoodooAds call, and the test reads that server's received list at the end. There are no
 * assertions: only the waitFor calls can fail the run.
 */
package io.voodoo.tenkyu.example

import adserver.AdServer
import android.content.ComponentCallbacks2
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import com.unity3d.player.UnityPlayer
import io.voodoo.ads.sdk.VoodooAds
import io.voodoo.ads.sdk.waitFor
import io.voodoo.ads.sdk.service.core.SdkCore
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsCallBack
import io.voodoo.ads.sdk.ui.activities.FullScreenAdActivity
import io.voodoo.ads.sdk.ui.views.commun.BaseWebView
import io.voodoo.tenkyu.UnityPlayerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app as Android would (Robolectric is the host), then does what the game's scripts do
 * with the ad SDK, against the ad server stand-in. Run: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * The main looper's shadow lets the test move time forward for the close button's countdown.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /**
     * Walks the tree at any depth and fires onPageFinished on every BaseWebView. WebView is itself
     * a ViewGroup, so the BaseWebView branch must come first or the walk would recurse into it
     * instead.
     */
    private fun finishPages(view: ViewGroup) {
        for (i in 0 until view.childCount) {
            when (val child = view.getChildAt(i)) {
                is BaseWebView -> shadowOf(child).webViewClient.onPageFinished(child, shadowOf(child).lastLoadedUrl)
                is ViewGroup -> finishPages(child)
            }
        }
    }

    @Test
    fun run() {
        val server = AdServer()
        System.setProperty(SdkCore.SERVER_URL_PROPERTY, server.url())

        // The host's part: launch, lifecycle and input.
        val controller = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        val activity = controller.get()
        val player = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as UnityPlayer
        val now = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE))
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 200f, 0))
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        controller.pause().resume()
        println("player was told: ${player.told}")
        println("player got events: ${player.events.map { it.javaClass.simpleName }}")

        // The game's scripts: initialize, load a banner and an interstitial, show both, close the interstitial.
        val heard = mutableListOf<String>()
        // Prints each event and records it, so that waitFor can count them.
        fun hear(event: String) = println("callback: $event").also { heard += event }
        val callback = object : VoodooAdsCallBack {
            override fun onAdLoaded(adInstanceId: String) = hear("$adInstanceId loaded")
            override fun onAdFailedToLoad(adInstanceId: String, error: String) = hear("$adInstanceId failed: $error")
            override fun onAdStarted(adInstanceId: String) = hear("$adInstanceId started")
            override fun onAdShown(adInstanceId: String) = hear("$adInstanceId shown")
            override fun onAdDismissed(adInstanceId: String) = hear("$adInstanceId dismissed")
            override fun onRewardEarned(adInstanceId: String) = hear("$adInstanceId reward earned")
        }
        VoodooAds.initialize(activity)
        println("${VoodooAds.name} ${VoodooAds.version} initialized: ${VoodooAds.isInitialized}")
        val banner = VoodooAds.getBannerAdInstance(activity, callback, "home")
        val interstitial = VoodooAds.getInterstitialAdInstance(activity, callback, "level-end")
        banner.load()
        interstitial.load()
        // Any two events end the wait, whether two loads or a failure.
        waitFor("both ads") { heard.size == 2 }

        val bannerSlot = FrameLayout(activity)
        // The banner slot sits inside the player view, much as a game would overlay it.
        player.addView(bannerSlot)
        banner.show(bannerSlot)
        finishPages(bannerSlot)

        interstitial.show()
        // show was given the activity as context, so the intent for FullScreenAdActivity is read
        // from the activity's shadow.
        val adController = Robolectric.buildActivity(FullScreenAdActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val adRoot = adController.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        finishPages(adRoot)
        // Five seconds of looper time let the close button's countdown end before the tap.
        mainLooper.idleFor(Duration.ofSeconds(5))
        // Index 1 of the ad activity's root is the close button.
        adRoot.getChildAt(1).performClick()
        println("interstitial closed, its activity finishing: ${adController.get().isFinishing}")

        // Three /track requests are expected: SHOWN for each ad and DISMISSED for the closed
        // interstitial, since the banner stays on screen.
        waitFor("the trackers") { server.received.count { it.startsWith("GET /track") } == 3 }
        println("the ad server got:\n  " + server.received.joinToString("\n  "))
        server.stop()
    }
}
