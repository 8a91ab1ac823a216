/*
 * Runs a network bridge against a local ad server in both modes. When enabled, the wrapped calls
 * behave like the plain ones and the request is recorded with its package and url. When disabled,
 * every connection call throws an IOException with a fixed message, connectivity calls report no
 * network, WebView loads are dropped, and the server receives nothing.
 */
package com.safedk.android.internal.partials

import adserver.AdServer
import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebView
import com.safedk.android.internal.f
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CriteoNetworkBridgeTest {
    private val server = AdServer()
    private val url = URL("${server.url()}/creative?ad=criteo&size=small")

    @After
    fun stop() {
        server.stop()
        // The disabled set is shared static state, so it is cleared to keep one test's disabled
        // package out of the next test.
        NetworkBridge.disabled.clear()
    }

    @Test
    fun enabledCallsGoThroughAndAreMonitored() {
        val connection = CriteoNetworkBridge.urlOpenConnection(url) as HttpURLConnection
        assertEquals(200, CriteoNetworkBridge.httpUrlConnectionGetResponseCode(connection))
        assertEquals("OK", CriteoNetworkBridge.httpUrlConnectionGetResponseMessage(connection))
        val stream = CriteoNetworkBridge.urlConnectionGetInputStream(connection)
        assertEquals("<html><body>small creative of criteo</body></html>", String(stream.readBytes()))
        // A recorded request starts with the package, then the url, then further text.
        assertTrue(NetworkBridge.requests.any { it.startsWith("com.criteo $url ") })
        assertSame(stream, NetworkBridge.b[connection])

        // The assertions after this check the bridge's per-connection state once the connection is
        // disconnected.
        CriteoNetworkBridge.httpUrlConnectionDisconnect(connection)
        assertNull(NetworkBridge.b[connection])
        assertTrue((stream as f).isReleased)
        assertEquals("small creative of criteo", String(CriteoNetworkBridge.urlOpenStream(url).readBytes()).removeSurrounding("<html><body>", "</body></html>"))
    }

    @Test
    fun disabledCallsAreRefused() {
        NetworkBridge.disabled.add("com.criteo")
        // Opened directly, not through the bridge, so the connection exists for the calls that
        // must refuse it.
        val connection = url.openConnection() as HttpURLConnection
        val refused = listOf<() -> Any?>(
            { CriteoNetworkBridge.urlOpenConnection(url) },
            { CriteoNetworkBridge.urlOpenStream(url) },
            { CriteoNetworkBridge.urlConnectionConnect(connection) },
            { CriteoNetworkBridge.urlConnectionGetInputStream(connection) },
            { CriteoNetworkBridge.urlConnectionGetOutputStream(connection) },
            { CriteoNetworkBridge.httpUrlConnectionGetResponseCode(connection) },
            { CriteoNetworkBridge.httpUrlConnectionGetResponseMessage(connection) },
        )
        // Each call must throw. If one returns, fail() raises an AssertionError, which the
        // IOException catch does not swallow.
        for (call in refused) {
            try {
                call()
                fail("a disabled call went through")
            } catch (e: IOException) {
                assertEquals("Network access denied.", e.message)
            }
        }
        val connectivity = Robolectric.setupActivity(Activity::class.java).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Connectivity calls do not throw. They answer as if no network were present: null, an
        // empty array, and false.
        assertNull(CriteoNetworkBridge.connectivityManagerGetActiveNetworkInfo(connectivity))
        assertEquals(0, CriteoNetworkBridge.connectivityManagerGetAllNetworkInfo(connectivity).size)
        assertFalse(CriteoNetworkBridge.networkInfoIsConnected(connectivity.activeNetworkInfo))

        val webView = WebView(Robolectric.setupActivity(Activity::class.java))
        CriteoNetworkBridge.webviewLoadUrl(webView, url.toString())
        CriteoNetworkBridge.webviewLoadDataWithBaseURL(webView, url.toString(), "<html/>", "text/html", "utf-8", null)
        // Robolectric's shadow records loads, so null shows that neither load reached the WebView.
        assertNull(shadowOf(webView).lastLoadedUrl)
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)
        assertTrue(server.received.isEmpty())
    }
}
