/*
 * Turns an exception into an error-level log plus a JSON report posted to the server's /error
 * path. The report goes through HttpClient.send, so a failed send is only logged.
 */
package io.voodoo.ads.sdk.service.errors

import android.util.Log
import io.voodoo.ads.sdk.core.errors.model.ErrorType
import io.voodoo.ads.sdk.service.core.SdkCore
import io.voodoo.ads.sdk.service.network.HttpClient
import org.json.JSONObject

/**
 * Logs an error and sends its report to the ad server.
 */
class ErrorReporter private constructor() {

    fun report(exception: Exception, type: ErrorType) {
        Log.e(TAG, "$type: ${exception.message}", exception)
        // The body carries the type name, the exception's toString, and the SDK name followed by
        // its version.
        val body = JSONObject()
            .put("type", type.name)
            .put("message", exception.toString())
            .put("sdk", "${SdkCore.name} ${SdkCore.version}")
            .toString()
        HttpClient.send("${SdkCore.serverUrl}/error", "ErrorReporter", body)
    }

    companion object {
        private const val TAG = "VoodooAds"
        private val instance = ErrorReporter()

        @JvmStatic
        fun getInstance(): ErrorReporter = instance
    }
}
