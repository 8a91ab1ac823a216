/*
 * Gives AdRenderer an instance id for tracker urls. resolve builds one: INTERSTITIAL with zone
 * level gives interstitial-level, and BANNER with no zone gives banner-default.
 */
package io.voodoo.ads.sdk.service.manager

import io.voodoo.ads.sdk.domain.model.AdType

/**
 * Something that owns an ad instance id.
 */
interface AdIdResolver {
    val id: String

    companion object {
        /**
         * The same type and zone always give the same id; a null zone is its own zone.
         */
        fun resolve(adType: AdType, zoneId: String?): String = "${adType.name.lowercase()}-${zoneId ?: "default"}"
    }
}
