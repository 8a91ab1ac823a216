/*
 * A JUnit rule starts a local ad server for each test and sets the property SdkCore reads, so SDK
 * requests reach that server. waitFor polls a condition while running the main looper. Two
 * listeners are provided: one records game events by name and one ignores asset events.
 */
package io.voodoo.ads.sdk

import adserver.AdServer
import android.os.Looper
import io.voodoo.ads.sdk.domain.model.AdInfo
import io.voodoo.ads.sdk.service.core.SdkCore
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsCallBack
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the ad server stand-in on loopback and points the SDK's setting at it.
 */
class AdServerRule : ExternalResource() {
    lateinit var server: AdServer

    override fun before() {
        server = AdServer()
        // SdkCore reads this property on every request, so setting it here redirects all later SDK
        // traffic.
        System.setProperty(SdkCore.SERVER_URL_PROPERTY, server.url())
    }

    override fun after() = server.stop()

    /** Waits until the server got a request that starts with the given text, and returns it. */
    fun awaitRequest(prefix: String): String {
        // Waits first and then returns the earliest matching request, so with several matches the
        // first one received wins.
        waitFor(prefix) { server.received.any { it.startsWith(prefix) } }
        return server.received.first { it.startsWith(prefix) }
    }
}

/**
 * Waits for work done off the main thread, running the main looper meanwhile.
 */
fun waitFor(what: String, condition: () -> Boolean) {
    // Gives up after 10,000 ms with an IllegalStateException naming what was awaited.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(10)
        // Runs work posted to the main thread, such as a manager's load result, so it is delivered
        // while waiting.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Keeps the events a game would hear, by name.
 */
class RecordingCallBack : VoodooAdsCallBack {
    val events = CopyOnWriteArrayList<String>()
    override fun onAdLoaded(adInstanceId: String) { events += "loaded" }
    override fun onAdFailedToLoad(adInstanceId: String, error: String) { events += "failed" }
    override fun onAdStarted(adInstanceId: String) { events += "started" }
    override fun onAdShown(adInstanceId: String) { events += "shown" }
    override fun onAdDismissed(adInstanceId: String) { events += "dismissed" }
    override fun onRewardEarned(adInstanceId: String) { events += "reward" }
}

/**
 * An asset listener that hears nothing, for views tested on their own.
 */
class NoEvents : AdEventsListener {
    override fun onAssetReady(asset: AdInfo.AdPayload.Content.Asset) { }
    override fun onAssetDismissed(asset: AdInfo.AdPayload.Content.Asset) { }
    override fun onAssetStarted(asset: AdInfo.AdPayload.Content.Asset) { }
    override fun onAssetEnded(asset: AdInfo.AdPayload.Content.Asset) { }
}
