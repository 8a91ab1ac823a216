/*
 * Wraps one asset so a manager can keep it by size and later build its view. Each createContent
 * call builds a new AdContent.
 */
package io.voodoo.ads.sdk.service.content.unit

import android.content.Context
import io.voodoo.ads.sdk.domain.model.AdInfo
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import io.voodoo.ads.sdk.ui.views.content.AdContent

/**
 * One asset of the current ad; makes the view that shows it.
 */
class AdUnit(private val asset: AdInfo.AdPayload.Content.Asset) {

    fun createContent(context: Context, eventsListener: AdEventsListener): AdContent =
        AdContent(context, asset, eventsListener)
}
