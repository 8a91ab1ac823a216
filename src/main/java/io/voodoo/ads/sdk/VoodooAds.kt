package io.voodoo.ads.sdk

import android.content.Context
import io.voodoo.ads.sdk.domain.model.AdType
import io.voodoo.ads.sdk.service.manager.AdIdResolver
import io.voodoo.ads.sdk.service.manager.AdManager
import io.voodoo.ads.sdk.service.manager.FullScreenAdManager
import io.voodoo.ads.sdk.service.core.SdkCore
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsBannerAd
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsCallBack
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsFullScreenAd
import kotlin.jvm.JvmStatic

class VoodooAds private constructor() {
    companion object {
        /**
         * Cached full screen managers, keyed by resolved id. Entries leave only through
         * invalidateAdInstance; otherwise they stay for as long as this class is loaded.
         */
        private val adManagerMap = HashMap<String, FullScreenAdManager>()

        /**
         * Initialize VoodooAdsSDK with the default GDPR settings
         * @param context context
         */
        @JvmStatic
        fun initialize(context: Context) {
            SdkCore.initialize(context)
        }

        /**
         * Initialize VoodooAdsSDK
         * @param context context
         * @param isGDPRApplicable true if the GDPR applies to the user
         * @param hasUserConsent true if the user has consented to share his personal data
         */
        @JvmStatic
        fun initialize(context: Context, isGDPRApplicable: Boolean = true, hasUserConsent: Boolean = false) {
            // A call with only a context resolves to the overload above, so these defaults apply
            // only when at least one flag is named.
            SdkCore.initialize(context, isGDPRApplicable, hasUserConsent)
        }

        /**
         * Check if VoodooAdsSDK is initialized
         * @return true if VoodooAdsSDK is initialized
         */
        @JvmStatic
        val isInitialized: Boolean get() = SdkCore.isInitialized

        /**
         * VoodooAdsSDK version
         * @return VoodooAdsSDK version
         */
        @JvmStatic
        val version: String get() = SdkCore.version

        /**
         * VoodooAdsSDK name
         * @return VoodooAdsSDK name
         */
        @JvmStatic
        val name: String get() = SdkCore.name


        // Reuses the cached manager for the resolved id, creating and caching it if missing
        private fun getFullScreenAdManager(
            context: Context,
            adType: AdType,
            voodooAdsCallBack: VoodooAdsCallBack?,
            zoneId: String?
        ): VoodooAdsFullScreenAd {
            // The key depends on both the ad type and the zone id. A null zoneId is passed to the
            // resolver as is.
            val adManagerId = AdIdResolver.resolve(adType, zoneId)
            var adManager = getFullScreenManagerById(adManagerId)
            // A manager is built only when none is cached, so the context passed on later calls
            // for the same id is ignored.
            if (adManager == null) {
                adManager = FullScreenAdManager(
                    context = context,
                    id = adManagerId,
                    adType = adType,
                    zoneId = zoneId,
                    adEventListener = SdkCore,
                )
            }

            // This is set even for a reused manager, so the latest caller's callback replaces the
            // earlier one, and passing null clears it.
            adManager.voodooAdsCallback = voodooAdsCallBack
            adManagerMap[adManager.id] = adManager
            return adManager
        }

        /**
         * Returns null for unknown ids, for ids dropped by invalidateAdInstance, and for banners,
         * which are never stored here.
         */
        @JvmStatic
        internal fun getFullScreenManagerById(adManagerId: String): FullScreenAdManager?
                = adManagerMap[adManagerId]

        /**
         * Create a banner ad instance with the given ad zone id.
         * A new instance is created on every call.
         *
         * @param context context
         * @param voodooAdsCallBack callback to get ad events
         * @param zoneId banner ad zone id
         * @return VoodooAdsBannerAd instance
         */
        @JvmStatic
        fun getBannerAdInstance(
            context: Context,
            voodooAdsCallBack: VoodooAdsCallBack? = null,
            zoneId: String? = null
        ) : VoodooAdsBannerAd {
            // Banners skip the cache, so each call builds a fresh manager.
            val adManager = AdManager(
                context = context,
                id = AdIdResolver.resolve(AdType.BANNER, zoneId),
                adType = AdType.BANNER,
                zoneId = zoneId,
                adEventListener = SdkCore
            )

            adManager.voodooAdsCallback = voodooAdsCallBack
            return adManager
        }

        /**
         * Get the interstitial ad instance for the given ad zone id.
         * An existing instance for the same zone is reused.
         *
         * @param context context
         * @param voodooAdsCallback callback to get ad events
         * @param zoneId interstitial ad zone id
         * @return VoodooAdsFullScreenAd instance
         */
        @JvmStatic
        fun getInterstitialAdInstance(
            context: Context,
            voodooAdsCallback: VoodooAdsCallBack? = null,
            zoneId: String? = null
        ) : VoodooAdsFullScreenAd
                = getFullScreenAdManager(context, AdType.INTERSTITIAL, voodooAdsCallback, zoneId)

        /**
         * Get the rewarded ad instance for the given ad zone id.
         * An existing instance for the same zone is reused.
         *
         * @param context context
         * @param voodooAdsCallBack callback to get ad events
         * @param zoneId rewarded ad zone id
         * @return VoodooAdsFullScreenAd instance
         */
        @JvmStatic
        fun getRewardedAdInstance(
            context: Context,
            voodooAdsCallBack: VoodooAdsCallBack? = null,
            zoneId: String? = null,
         ) : VoodooAdsFullScreenAd
                = getFullScreenAdManager(context, AdType.REWARDED, voodooAdsCallBack, zoneId)

        /**
         * Update the GDPR status
         * @param isGDPRApplicable true if the GDPR applies to the user
         * @param hasUserConsent true if the user has consented to share his personal data
         */
        @JvmStatic
        fun updateGDPRStatus(isGDPRApplicable: Boolean, hasUserConsent: Boolean) {
            // Applied as two separate updates, GDPR applicability first and then consent.
            SdkCore.setGdprApplicable(isGDPRApplicable)
            SdkCore.setUserConsent(hasUserConsent)
        }

        /**
         * Enable or disable verbose mode
         * @param isVerbose true to enable verbose mode
         */
        @JvmStatic
        fun setVerbose(isVerbose: Boolean) {
            SdkCore.setVerbose(isVerbose)
        }

        // Drops the cached full screen ad instance with the given id
        @JvmStatic
        fun invalidateAdInstance(adInstanceId: String) {
            // Removing an unknown id does nothing. The next get call for an id removed here builds
            // a new manager.
            adManagerMap.remove(adInstanceId)
        }
    }
}
