/*
 * Declares the API's endpoints as a Retrofit interface, one method per call. Each call returns an
 * RxJava type: Single for one response body, Flowable for the paged collection items, and
 * Completable where only success or failure matters. Path arguments fill the {id} and {item}
 * placeholders. Customer ids are strings, while catalogue, comment and user ids are longs.
 */
package tv.vhx.api.client

import com.google.gson.JsonObject
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoFiles
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.CustomerSubscriptionResponse
import tv.vhx.api.response.ResultsPage

/** The API's endpoints, relative to the base URL of the preferences. */
interface VimeoOTTService {
    @GET("browse")
    fun browse(): Single<ItemListPage<Collection>>

    @GET("collections/{id}")
    fun collection(@Path("id") id: Long): Single<Collection>

    /**
     * The only endpoint returned as a Flowable. The browse callers take its first element with
     * firstOrError or awaitFirst.
     */
    @GET("collections/{id}/items")
    fun collectionItems(
        @Path("id") id: Long,
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("metadata") metadata: Boolean,
    ): Flowable<CollectionItemsPage>

    @GET("videos/{id}")
    fun video(@Path("id") id: Long): Single<Video>

    @GET("videos/{id}/live")
    fun videoLive(@Path("id") id: Long): Single<JsonObject>

    @GET("videos/{id}/files")
    fun videoFiles(@Path("id") id: Long): Single<VideoFiles>

    /**
     * Comments are paged by page number alone, with no page size sent.
     */
    @GET("videos/{id}/comments")
    fun comments(@Path("id") videoId: Long, @Query("page") page: Int): Single<ItemListPage<Comment>>

    @DELETE("comments/{id}")
    fun deleteComment(@Path("id") id: Long): Completable

    @POST("comments/{id}/report")
    fun reportComment(@Path("id") id: Long): Completable

    /**
     * Blocking and unblocking share one path and differ only by POST or DELETE.
     */
    @POST("users/{id}/block")
    fun blockUser(@Path("id") userId: Long): Completable

    @DELETE("users/{id}/block")
    fun unblockUser(@Path("id") userId: Long): Completable

    @GET("search")
    fun search(@Query("query") query: String, @Query("page") page: Int): Single<ResultsPage>

    @POST("customers")
    fun createCustomer(@Body body: Map<String, @JvmSuppressWildcards Any?>): Single<JsonObject>

    @POST("password_resets")
    fun resetPassword(@Body body: Map<String, String>): Completable

    @GET("extras/{id}/download")
    fun extraDownload(@Path("id") id: Long): Single<JsonObject>

    /**
     * Same wildcard suppression as createCustomer, for a body whose values may be null.
     */
    @POST("analytics/events")
    fun analyticsEvent(@Body body: Map<String, @JvmSuppressWildcards Any?>): Completable

    @GET("customers/{id}/subscription")
    fun subscription(@Path("id") userId: String): Single<CustomerSubscriptionResponse>

    @GET("customers/{id}/purchases")
    fun purchases(@Path("id") userId: String): Single<JsonObject>

    /**
     * GET, PUT and DELETE on this one path read, add and remove a my list entry.
     */
    @GET("customers/{id}/my_list/{item}")
    fun myListEntry(@Path("id") userId: String, @Path("item") itemId: Long): Single<JsonObject>

    @PUT("customers/{id}/my_list/{item}")
    fun addToMyList(@Path("id") userId: String, @Path("item") itemId: Long): Completable

    @DELETE("customers/{id}/my_list/{item}")
    fun removeFromMyList(@Path("id") userId: String, @Path("item") itemId: Long): Completable

    /**
     * video_ids is a single string, so the caller joins the ids itself.
     */
    @GET("customers/{id}/play_states")
    fun playStates(@Path("id") userId: String, @Query("video_ids") videoIds: String): Single<ItemListPage<PlayState>>
}
