/*
 * Adds full-screen showing to AdManager. show launches FullScreenAdActivity with this manager's
 * id, and the activity calls onClosed when the user closes the ad.
 */
package io.voodoo.ads.sdk.service.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.voodoo.ads.sdk.domain.model.AdType
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsCallBack
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsFullScreenAd
import io.voodoo.ads.sdk.ui.activities.FullScreenAdActivity

/**
 * An interstitial or rewarded ad, shown by FullScreenAdActivity.
 */
class FullScreenAdManager(
    context: Context,
    id: String,
    adType: AdType,
    zoneId: String?,
    adEventListener: VoodooAdsCallBack
) : AdManager(context, id, adType, zoneId, adEventListener), VoodooAdsFullScreenAd {

    override fun show() {
        val intent = Intent(context, FullScreenAdActivity::class.java)
            .putExtra(FullScreenAdActivity.EXTRA_AD_MANAGER_ID, id)
        // Android refuses to start an activity from a non-activity context unless it is in a new
        // task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * The user closed the ad: a rewarded ad earns its reward, then the ad is dismissed.
     */
    fun onClosed() {
        // The reward event comes first, so a game hears reward and then dismissed.
        if (adType == AdType.REWARDED) notify { it.onRewardEarned(id) }
        onDismissed()
    }
}
