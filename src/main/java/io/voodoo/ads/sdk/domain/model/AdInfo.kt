/*
 * Holds one parsed ad: its id, a tracking url for each state, and a payload of sized assets with
 * an optional click tracker. fromJson builds it from the server's JSON, and managers and renderers
 * later read it through payload() and tracker().
 */
package io.voodoo.ads.sdk.domain.model

import org.json.JSONObject

/**
 * One ad, as the ad server answered it.
 */
class AdInfo(
    val id: String,
    private val trackers: Map<AdState, String>,
    private val payload: AdPayload
) {
    enum class AdState {
        SHOWN,
        DISMISSED
    }

    class AdPayload(val clickTracker: String?, val content: Content) {
        /**
         * One scene: the creatives shown together.
         */
        class Content(val assets: List<Asset>) {
            /**
             * One creative: the page at url, shown at itemSize.
             */
            class Asset(val itemSize: ItemSize, val url: String)
        }

        /**
         * Declared from the smallest up, so sorting by size puts SMALL first.
         */
        enum class ItemSize(val id: String) {
            SMALL("small"),
            LARGE("large");

            companion object {
                /**
                 * Throws NoSuchElementException when no size has this id, so one unknown itemSize
                 * makes the whole fromJson fail.
                 */
                fun fromId(id: String): ItemSize = values().first { it.id == id }
            }
        }
    }

    fun payload(): AdPayload = payload

    /**
     * The tracking url of a state, or null when the ad has none.
     */
    fun tracker(state: AdState): String? = trackers[state]

    companion object {
        /**
         * Reads the ad server's answer. Throws on a malformed answer.
         */
        fun fromJson(json: String): AdInfo {
            val root = JSONObject(json)
            // Only states that appear as keys in trackers get mapped, so a missing key leaves
            // tracker(state) null. A missing trackers object throws instead.
            val trackers = root.getJSONObject("trackers").let { obj ->
                AdState.values().filter { obj.has(it.name) }.associateWith { obj.getString(it.name) }
            }
            val payload = root.getJSONObject("payload")
            val assets = payload.getJSONObject("content").getJSONArray("assets").let { array ->
                (0 until array.length()).map { array.getJSONObject(it) }.map {
                    AdPayload.Content.Asset(AdPayload.ItemSize.fromId(it.getString("itemSize")), it.getString("url"))
                }
            }
            return AdInfo(
                id = root.getString("id"),
                trackers = trackers,
                payload = AdPayload(payload.optString("clickTracker").ifEmpty { null }, AdPayload.Content(assets))
            )
        }
    }
}
