package tv.vhx.api

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.HttpException
import tv.vhx.VHXApplication
import tv.vhx.api.client.OTTApi
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.customer.Customer
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.response.ResultsPage

/** The API calls that belong to no single video, collection or user client. */
object RestClient {
    /**
     * This is a getter, so each call uses the service for the current base URL.
     */
    private val api get() = OTTApi.service

    /**
     * Keeps the HTTP error as its cause.
     */
    class EmailAlreadyRegisteredException(cause: Throwable) : Exception("Email already registered", cause)

    /** The site's browse rows, one collection each. */
    fun homeCollections(): Single<List<Collection>> = api.browse().map { it.items }

    /** Videos, collections, products and live events whose title, description or people match. */
    fun search(query: String, page: Int = 1): Single<ResultsPage> = api.search(query, page)

    fun comments(videoId: Long, page: Int = 1): Single<ItemListPage<Comment>> = api.comments(videoId, page)

    fun deleteComment(comment: Comment): Completable = api.deleteComment(comment.id)

    fun reportComment(comment: Comment): Completable = api.reportComment(comment.id)

    /**
     * Both block calls use the comment author's id, not the comment id.
     */
    fun blockUser(comment: Comment): Completable = api.blockUser(comment.userId)

    fun unblockUser(comment: Comment): Completable = api.unblockUser(comment.userId)

    /** Fails (HTTP 403) unless the signed-in customer's subscription or purchases include it. */
    fun getExtraDownloadUrl(extra: ExtraFile): Single<String> = api.extraDownload(extra.id).map { it["url"].asString }

    /** Mails a reset link; fails with HTTP 404 for an email no account has. */
    fun resetPassword(email: String): Completable = api.resetPassword(mapOf("email" to email))

    /**
     * Creates the account and signs it in: the preferences then hold its token, id, email, name
     * and customer. A registered email fails with EmailAlreadyRegisteredException; network and
     * server errors fail as they come (IOException, HttpException).
     */
    fun createAccount(email: String, password: String, marketingOptIn: Boolean): Single<Customer> =
        api.createCustomer(mapOf("email" to email, "password" to password, "marketing_opt_in" to marketingOptIn))
            .onErrorResumeNext { error: Throwable ->
                Single.error(if (error is HttpException && error.code() == 422) EmailAlreadyRegisteredException(error) else error)
            }
            .map { response ->
                OTTApi.gson.fromJson(response["customer"], Customer::class.java).also { customer ->
                    with(VHXApplication.preferences) {
                        // Runs only on success, so a failed sign-up leaves the stored session as
                        // it was. A response without access_token throws here, and that fails the
                        // Single.
                        accessToken = response["access_token"].asString
                        userId = customer.id
                        userEmail = customer.email
                        userName = customer.userName
                        this.customer = customer
                    }
                }
            }

    /** Hands an analytics event (any JSON object) to the API's collector, POST analytics/events. */
    fun sendAnalyticsEvent(event: Map<String, Any?>): Completable = api.analyticsEvent(event)
}
