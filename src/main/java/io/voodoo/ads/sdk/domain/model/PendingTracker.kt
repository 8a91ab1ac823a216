/*
 * Holds one pending tracker request, with an optional url and body, a class name, an expiration
 * value and a request type, plus an id that defaults to 0. Equality, hashing and the string form
 * cover all six fields.
 */
package io.voodoo.ads.sdk.domain.model

class PendingTracker(

    var id: Long = 0L,

    val url: String? = null,


    val body: String? = null,


    val className: String,

    var expiration: Long,

    var requestType: RequestType
) {
    /**
     * Two trackers are equal only when all six fields match, including the mutable id, expiration
     * and requestType.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingTracker) return false

        if (id != other.id) return false
        if (url != other.url) return false
        if (body != other.body) return false
        if (className != other.className) return false
        if (expiration != other.expiration) return false
        if (requestType != other.requestType) return false

        return true
    }

    /**
     * Folds fields in declaration order with multiplier 31, a null url or body counting as 0.
     * Because mutable fields are included, changing them while the tracker sits in a hash-based
     * set or map breaks lookups.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (url?.hashCode() ?: 0)
        result = 31 * result + (body?.hashCode() ?: 0)
        result = 31 * result + className.hashCode()
        result = 31 * result + expiration.hashCode()
        result = 31 * result + requestType.hashCode()
        return result
    }

    override fun toString(): String {
        return "PendingTracker(id=$id, url=$url, body=$body, className='$className', expiration=$expiration, requestType=$requestType)"
    }


}
