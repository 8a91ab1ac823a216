/*
 * Sends an ad's click tracker as a GET through HttpClient, labelled ClickTracker in failure logs.
 * Also reads the current screen orientation from the context's resources.
 */
package io.voodoo.ads.sdk.service.utils

import android.content.Context
import io.voodoo.ads.sdk.domain.model.AdInfo
import io.voodoo.ads.sdk.service.network.HttpClient

object ClickTracker {

    /**
     * Sends the payload's click tracker, if it has one.
     */
    @JvmStatic
    fun track(context: Context, payload: AdInfo.AdPayload) {
        payload.clickTracker?.let { HttpClient.send(it, "ClickTracker") }
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    @JvmStatic
    fun getOrientation(context: Context): Int = context.resources.configuration.orientation
}
