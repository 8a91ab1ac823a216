/*
 * Sends one state's tracker for an ad, with the resolver's id appended as an instance query
 * parameter. For example, a tracker ending in event=shown&ad=A goes out with &instance= and the id
 * added. An ad with no tracker for the state sends nothing.
 */
package io.voodoo.ads.sdk.service.render

import android.content.Context
import android.net.Uri
import io.voodoo.ads.sdk.domain.model.AdInfo
import io.voodoo.ads.sdk.service.manager.AdIdResolver
import io.voodoo.ads.sdk.service.network.HttpClient

/**
 * Sends an ad's tracking request for a state, with the instance id.
 */
class AdRenderer private constructor() {

    fun render(context: Context, state: AdInfo.AdState, adInfo: AdInfo, resolver: AdIdResolver, className: String) {
        val url = adInfo.tracker(state) ?: return
        HttpClient.send(Uri.parse(url).buildUpon().appendQueryParameter("instance", resolver.id).build().toString(), className)
    }

    companion object {
        @JvmStatic
        fun create(): AdRenderer = AdRenderer()
    }
}
