package tv.vhx.api.client

import com.valrebex.player.ott.models.video.LiveStatus
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoFiles
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.CustomerSubscriptionResponse

/** The site's API: its videos and collections, and per user their lists, play states and access. */
class VimeoOTTApiClient {
    /**
     * This is a getter, so calls follow changes to the base URL.
     */
    private val api: VimeoOTTService get() = OTTApi.service

    /**
     * Creates a new client per call; it holds only the id.
     */
    fun video(id: Long) = VideoApiClient(id)

    fun collection(id: Long) = CollectionApiClient(id)

    /**
     * userId is a String here, unlike OttClient's Long.
     */
    fun user(userId: String) = UserApiClient(userId)

    /**
     * An inner class, so it reaches api through the outer client.
     */
    inner class VideoApiClient(val id: Long) {
        /** Blocking; throws when the request fails. */
        fun get(): Video = api.video(id).blockingGet()

        // Reads only the "status" field of the live response.
        fun liveStatus(): Single<LiveStatus> =
            api.videoLive(id).map { OTTApi.gson.fromJson(it["status"], LiveStatus::class.java) }

        /** The stream and text tracks; 403 unless the video is free or the customer may watch it. */
        fun files(): Single<VideoFiles> = api.videoFiles(id)

        /** The video with its files, what a player needs to play it. */
        fun withFiles(): Single<Pair<Video, VideoFiles>> =
            Single.fromCallable { get() }.subscribeOn(Schedulers.io()).flatMap { video -> files().map { video to it } }
    }

    inner class CollectionApiClient(val id: Long) {
        /**
         * Errors are delivered through the Single, not thrown.
         */
        fun get(): Single<Collection> = api.collection(id)

        /** pageId counts from 1; metadata adds each video's cast, crew, genres and tags. */
        fun items(pageId: Int, itemCount: Int, metadata: Boolean): Flowable<CollectionItemsPage> =
            api.collectionItems(id, pageId, itemCount, metadata)

        /** The videos of the collection's first page of up to 100 items: a player's playlist. */
        fun videos(): Single<List<Video>> =
            items(1, 100, false).firstOrError().map { page -> page.items.filterIsInstance<Video>() }

        /** The collection's title as analytics report it; blocking, throws when the request fails. */
        val analyticsTitle: String?
            get() = get().blockingGet().title
    }

    /** Calls on behalf of the user userId; the API checks them against the bearer token. */
    inner class UserApiClient(val userId: String) {
        /**
         * Sent for userId; the API checks it against the bearer token.
         */
        fun subscription(): Single<CustomerSubscriptionResponse> = api.subscription(userId)

        /** The purchased products and every collection, video and extra they hold. */
        fun purchasedItemIds(): Single<Set<Long>> =
            api.purchases(userId).map { json -> json.getAsJsonArray("item_ids").map { it.asLong }.toSet() }

        /**
         * The response's on_list flag.
         */
        fun isOnMyList(itemId: Long): Single<Boolean> = api.myListEntry(userId, itemId).map { it["on_list"].asBoolean }

        /**
         * Both change the list on the server only, and complete without a value.
         */
        fun addToMyList(itemId: Long): Completable = api.addToMyList(userId, itemId)

        fun removeFromMyList(itemId: Long): Completable = api.removeFromMyList(userId, itemId)

        /** The stored play states among videoIds (videos never played have none). */
        fun playStates(videoIds: List<Long>): Single<List<PlayState>> =
            api.playStates(userId, videoIds.joinToString(",")).map { it.items }
    }
}
