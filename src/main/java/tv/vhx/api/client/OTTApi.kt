/*
 * Holds one Gson, one OkHttp client and a Retrofit service cached for one base URL. The service
 * getter reads the base URL from the preferences on every access and builds a new service only
 * when the URL differs. The interceptor reads the access token for each request, so signing in or
 * out takes effect without a rebuild.
 */
package tv.vhx.api.client

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParseException
import com.valrebex.player.ott.models.Item
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.vhx.VHXApplication
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video

/**
 * Retrofit over OkHttp for the API base URL the preferences hold (rebuilt when that setting
 * changes). Requests run on the io scheduler and carry the signed-in user's bearer token.
 */
object OTTApi {
    /** Items in lists say what they are in "entity". */
    private val itemClasses = mapOf(
        "video" to Video::class.java,
        "collection" to Collection::class.java,
        "product" to OTTProduct::class.java,
        "live_event" to LiveEvent::class.java,
        "extra" to ExtraFile::class.java,
    )

    /**
     * Unannotated fields map to snake_case JSON names, for example createdAt to "created_at".
     * Dates parse with an ISO 8601 zone offset. Any value declared as Item is resolved through its
     * "entity" field.
     */
    val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssX")
        .registerTypeAdapter(Item::class.java, JsonDeserializer { json, _, context ->
            val entity = json.asJsonObject["entity"]?.asString
            // An entity that is missing or not in itemClasses fails the whole response. A null
            // entity gives "Unknown item entity null".
            context.deserialize<Item>(json, itemClasses[entity] ?: throw JsonParseException("Unknown item entity $entity"))
        })
        .create()

    private val httpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = VHXApplication.preferences.accessToken
            val request = chain.request()
            // Without a token the request goes out with no Authorization header.
            chain.proceed(if (token == null) request else request.newBuilder().header("Authorization", "Bearer $token").build())
        }
        .build()

    /**
     * The base URL paired with the service built for it; null until the first access.
     */
    private var current: Pair<String, VimeoOTTService>? = null

    val service: VimeoOTTService
        /**
         * Synchronized, so concurrent callers cannot both build a service and overwrite current.
         */
        @Synchronized get() {
            val baseUrl = VHXApplication.preferences.baseUrl
            // The cached service is reused only while the preference still holds the same base
            // URL.
            current?.takeIf { it.first == baseUrl }?.let { return it.second }
            // Calls subscribe on the io scheduler by default, so callers that need main-thread
            // results must add observeOn, as the live-status poller does.
            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
                .create(VimeoOTTService::class.java)
                .also { current = baseUrl to it }
        }
}
