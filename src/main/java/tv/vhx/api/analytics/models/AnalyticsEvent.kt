/*
 * Models analytics events as objects Gson turns into snake_case JSON. The base class carries the
 * name, the video id and mutable shared fields. AnalyticsVideoEvent wraps a player analytics map,
 * and AnalyticsPlatformEvent fills the shared fields from its constructor arguments.
 */
package tv.vhx.api.analytics.models

import com.google.gson.annotations.SerializedName

/** An analytics event as the collector receives it (JSON, snake_case). */
abstract class AnalyticsEvent(
    @SerializedName("name") val eventName: String,
    @SerializedName("video_id") val videoId: Long?,
) {
    /**
     * These shared fields start null. On video events built by fromMap they stay null until a
     * caller sets them; null fields do not appear in the default Gson JSON.
     */
    @SerializedName("site_id") var siteId: Long? = null
    @SerializedName("user_email") var userEmail: String? = null
    @SerializedName("device_id") var deviceId: String? = null
    @SerializedName("platform_version") var platformVersion: String? = null
    @SerializedName("video_title") var videoTitle: String? = null
    @SerializedName("collection_id") var collectionId: Long? = null
    @SerializedName("collection_title") var collectionTitle: String? = null

    companion object {
        /** A player event from the player's analytics map; null without an event name. */
        fun fromMap(map: Map<String, Any>): AnalyticsEvent? {
            // A missing or non-string name discards the whole map.
            val name = map["name"] as? String ?: return null
            // video_id is accepted from any Number, so a map parsed from JSON holding 42.0 gives
            // 42. A non-number video_id becomes null but is still removed. The remaining keys stay
            // under "properties", one level down in the JSON.
            return AnalyticsVideoEvent(name, (map["video_id"] as? Number)?.toLong(), map - "name" - "video_id")
        }
    }
}

/** An event of the video player. */
class AnalyticsVideoEvent(
    eventName: String,
    videoId: Long?,
    @SerializedName("properties") val properties: Map<String, Any>,
) : AnalyticsEvent(eventName, videoId) {
    /**
     * Null unless the caller sets it.
     */
    @SerializedName("product_id") var productId: Long? = null
}

/** An event of the app itself: screens, account, purchase and search events. */
class AnalyticsPlatformEvent(
    @SerializedName("timestamp") val timestamp: Long,
    eventName: String,
    @SerializedName("category") val category: String,
    @SerializedName("platform_id") val platformId: Int,
    @SerializedName("user_id") val userId: String?,
    userEmail: String?,
    deviceId: String,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("device_type") val deviceType: String,
    @SerializedName("platform") val platformType: String,
    platformVersion: String,
    @SerializedName("screen") val screen: String?,
    @SerializedName("product_id") val productId: Long,
    siteId: Long,
    videoId: Long?,
    videoTitle: String?,
    collectionId: Long?,
    collectionTitle: String?,
    @SerializedName("search_query") val searchQuery: String? = null,
) : AnalyticsEvent(eventName, videoId) {
    /**
     * The base constructor takes only the name and video id, so the other shared fields are copied
     * in here. They remain mutable afterwards.
     */
    init {
        this.userEmail = userEmail
        this.deviceId = deviceId
        this.platformVersion = platformVersion
        this.siteId = siteId
        this.videoTitle = videoTitle
        this.collectionId = collectionId
        this.collectionTitle = collectionTitle
    }
}
