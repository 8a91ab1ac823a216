/*
 * Loads call request inside execute. Trackers and error reports go through send, which queues a
 * GET or a POST. request opens a connection with 10 s connect and read timeouts, writes a JSON
 * body when one is given, and returns the response as UTF-8 text.
 */
package io.voodoo.ads.sdk.service.network

import android.util.Log
import io.voodoo.ads.sdk.domain.model.PendingTracker
import io.voodoo.ads.sdk.domain.model.RequestType
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The SDK's one way to the ad server. Everything runs on a single background thread, in order.
 */
internal object HttpClient {
    private const val TAG = "VoodooAds"
    private const val TIMEOUT_MS = 10_000
    // A tracker that waits longer than this is stale.
    private const val TRACKER_TTL_MS = 24 * 60 * 60 * 1000L

    /**
     * A daemon thread does not keep the process alive. With one thread, a tracker queued after a
     * load waits until that load is done.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "VoodooAds-network").apply { isDaemon = true } }

    fun execute(task: () -> Unit) = executor.execute(task)

    /**
     * Blocks until the server answers and returns the body. Throws IOException when the server
     * is down or answers anything but 2xx.
     */
    fun request(url: String, requestType: RequestType = RequestType.GET, body: String? = null): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = requestType.name
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // Example: a 404 becomes "HTTP 404 from <url>", so callers see it as an IOException
            // like any other failure.
            if (code !in 200..299) throw IOException("HTTP $code from $url")
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            connection.disconnect()
        }
    }

    /**
     * Sends a PendingTracker off the main thread; a failure is logged and the tracker dropped.
     */
    fun send(url: String, className: String, body: String? = null) {
        // expiration is stamped one day after the current time.
        val tracker = PendingTracker(
            url = url,
            body = body,
            className = className,
            expiration = System.currentTimeMillis() + TRACKER_TTL_MS,
            requestType = if (body == null) RequestType.GET else RequestType.POST
        )
        execute {
            try {
                request(tracker.url!!, tracker.requestType, tracker.body)
            } catch (e: IOException) {
                Log.w(TAG, "Tracker not sent: $tracker", e)
            }
        }
    }
}
