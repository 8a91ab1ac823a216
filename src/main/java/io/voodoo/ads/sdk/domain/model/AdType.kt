/*
 * Ad kinds. The name is sent as the type parameter and, lowercased, begins an instance id.
 */
package io.voodoo.ads.sdk.domain.model

enum class AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
