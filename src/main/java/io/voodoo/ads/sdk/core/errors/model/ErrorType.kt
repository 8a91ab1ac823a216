/*
 * The kinds of failure that ErrorReporter labels: an ad request or a scene's page.
 */
package io.voodoo.ads.sdk.core.errors.model

enum class ErrorType {
    AD_LOADING,
    SCENE_LOADING
}
