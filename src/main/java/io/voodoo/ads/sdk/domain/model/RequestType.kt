/*
 * HttpClient.send picks POST when a tracker has a body and GET when it has none.
 */
package io.voodoo.ads.sdk.domain.model

/**
 * The HTTP method a PendingTracker is sent with.
 */
enum class RequestType {
    GET,
    POST
}
