/*
 * Stands in for the Zendesk Guide SDK's article screen: shows one article of the stand-in help centre.
 */
package zendesk.support.guide

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import zendesk.support.Article
import zendesk.support.Support

/**
 * Shows only the title and the body's HTML through HtmlCompat in a plain TextView, not in a web
 * view as Zendesk's article screen does. A failed lookup shows just the error's reason as text.
 */
class ViewArticleActivity : AppCompatActivity() {

    class Builder(private val articleId: Long) {
        /** This stand-in has no contact-us button. */
        fun withContactUsButtonVisible(@Suppress("UNUSED_PARAMETER") visible: Boolean) = this

        fun show(context: Context) =
            context.startActivity(Intent(context, ViewArticleActivity::class.java).putExtra(EXTRA_ARTICLE_ID, articleId))
    }

    companion object {
        const val EXTRA_ARTICLE_ID = "article_id"

        fun builder(articleId: Long) = Builder(articleId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val body = TextView(this).apply { setPadding(48, 48, 48, 48) }
        setContentView(ScrollView(this).apply { addView(body) })
        Support.INSTANCE.provider()?.helpCenterProvider()?.getArticle(intent.getLongExtra(EXTRA_ARTICLE_ID, -1),
            object : ZendeskCallback<Article>() {
                override fun onSuccess(result: Article?) {
                    title = result?.title
                    body.text = HtmlCompat.fromHtml(result?.body.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)
                }

                override fun onError(error: ErrorResponse?) {
                    body.text = error?.reason
                }
            })
    }
}
