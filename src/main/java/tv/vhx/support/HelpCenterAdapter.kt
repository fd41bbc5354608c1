/*
 * Flattens the sections once into title and article pairs, then binds each pair to a plain
 * TextView built in code; section rows carry no article and so ignore clicks.
 */
package tv.vhx.support

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.extension.onClick
import zendesk.support.Article
import zendesk.support.Section

/** Each section's title (bold) followed by its articles; a click on an article hands its id on. */
class HelpCenterAdapter(
    sections: List<Section>,
    private val onArticleClick: (articleId: Long) -> Unit
) : RecyclerView.Adapter<HelpCenterAdapter.RowHolder>() {

    /**
     * A section becomes its title paired with null, then one pair per article; sections with 2 and
     * 3 articles give 7 rows.
     */
    private val rows = sections.flatMap { listOf(it.title to null) + it.articles.map { article -> article.title to article } }

    class RowHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(TextView(parent.context).apply {
        // Padding is in raw pixels, not dp.
        setPadding(48, 36, 48, 36)
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val (title, article: Article?) = rows[position]
        holder.textView.text = title
        holder.textView.setTypeface(null, if (article == null) Typeface.BOLD else Typeface.NORMAL)
        // Set on every bind, replacing the listener of a recycled view, so a row never opens a
        // previous article.
        holder.textView.onClick { article?.let { onArticleClick(it.id) } }
    }
}
