package tv.vhx.support

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import zendesk.support.Article
import zendesk.support.Section
import zendesk.support.Support

/** The help centre's sections, and the articles a user opens, from the Support help-centre provider. */
class HelpCenterViewModel : ViewModel() {
    val helpCenterSectionsLiveData = MutableLiveData<List<Section>>()
    /** Gets a value each time a load fails. */
    val loadErrorLiveData = MutableLiveData<ErrorResponse?>()

    /**
     * Null when the provider isn't available; then loads do nothing, and no error is reported.
     */
    private val helpCenter get() = Support.INSTANCE.provider()?.helpCenterProvider()

    fun loadArticles() {
        helpCenter?.getSections(callback { helpCenterSectionsLiveData.value = it })
    }

    /** Fetches the article; the returned data gets it once it is at hand. */
    fun cacheArticle(articleId: Long): LiveData<Article> = MutableLiveData<Article>().also { articleData ->
        helpCenter?.getArticle(articleId, callback { articleData.value = it })
    }

    private fun <T> callback(onLoaded: (T) -> Unit) = object : ZendeskCallback<T>() {
        override fun onSuccess(result: T?) {
            // A null result is ignored, so observers get no value.
            result?.let(onLoaded)
        }

        override fun onError(error: ErrorResponse?) {
            loadErrorLiveData.value = error
        }
    }
}
