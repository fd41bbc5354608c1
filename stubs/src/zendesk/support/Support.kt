/*
 * Stands in for the Zendesk Support SDK (not served anywhere reachable): help-centre sections and articles
 * from stubs/data/helpcenter.json, support requests kept in memory. Calls answer on the main thread; they
 * end in onError while a test sets failing, or when a request lacks its requester, subject or description.
 */
package zendesk.support

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import java.io.File

enum class Support {
    INSTANCE;

    private var providers: ProviderStore? = null
    internal var identity: Pair<String, String>? = null
    /** Set by a test: every call fails, as without network. */
    @Volatile var failing = false

    /**
     * Reads the help centre from this file and ignores any call after the first. The Zendesk
     * Support SDK's init takes the Zendesk instance instead and loads its content over the
     * network.
     */
    fun init(dataFile: File = File("stubs/data/helpcenter.json")) {
        if (providers == null) providers = ProviderStore(dataFile)
    }

    fun provider(): ProviderStore? = providers

    fun setIdentity(name: String, email: String) {
        identity = name to email
    }
}

class ProviderStore internal constructor(dataFile: File) {
    private val requests = RequestProvider()
    private val helpCenter = HelpCenterProvider(dataFile)

    fun requestProvider() = requests

    fun helpCenterProvider() = helpCenter
}

private fun <T> answer(callback: ZendeskCallback<T>, work: () -> T) {
    Handler(Looper.getMainLooper()).post {
        runCatching {
            check(!Support.INSTANCE.failing) { "network unreachable" }
            work()
        }.fold({ callback.onSuccess(it) }, { callback.onError(ErrorResponse(it.message ?: it.toString())) })
    }
}

class RequestProvider internal constructor() {
    /** Every request created so far, oldest first. */
    val requests = mutableListOf<Request>()

    fun createRequest(request: CreateRequest, callback: ZendeskCallback<Request>) = answer(callback) {
        val (name, email) = checkNotNull(Support.INSTANCE.identity) { "no requester identity" }
        val subject = request.subject?.takeIf { it.isNotBlank() } ?: error("no subject")
        val description = request.description?.takeIf { it.isNotBlank() } ?: error("no description")
        Request(requests.size + 1L, subject, description, request.customFields, request.tags, name, email)
            .also { requests += it }
    }
}

class HelpCenterProvider internal constructor(private val dataFile: File) {
    fun getSections(callback: ZendeskCallback<List<Section>>) = answer(callback) { read().sections }

    fun getArticle(articleId: Long, callback: ZendeskCallback<Article>) = answer(callback) {
        read().sections.flatMap { it.articles }.firstOrNull { it.id == articleId } ?: error("no article $articleId")
    }

    private fun read() = Gson().fromJson(dataFile.readText(), HelpCenter::class.java)

    private class HelpCenter(val sections: List<Section>)
}

class Section(val id: Long, val title: String, val articles: List<Article>)

class Article(val id: Long, val title: String, val body: String)

class CreateRequest {
    var subject: String? = null
    var description: String? = null
    var customFields: List<CustomField> = emptyList()
    var tags: List<String> = emptyList()
}

class CustomField(val id: Long, val value: Any?)

class Request(val id: Long, val subject: String, val description: String, val customFields: List<CustomField>,
              val tags: List<String>, val requesterName: String, val requesterEmail: String)
