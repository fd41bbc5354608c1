package tv.vhx.support

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.util.onClick
import zendesk.support.Article
import zendesk.support.Section

/** Each section's title followed by its articles; a click on an article hands its id on. */
class HelpCenterAdapter(
    sections: List<Section>,
    private val onArticleClick: (articleId: Long) -> Unit
) : RecyclerView.Adapter<HelpCenterAdapter.RowHolder>() {

    private val rows: List<Any> = sections.flatMap { listOf(it) + it.articles }

    class RowHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = if (rows[position] is Section) SECTION else ARTICLE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(TextView(parent.context).apply {
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (viewType == SECTION) setTypeface(typeface, Typeface.BOLD)
    })

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        when (val row = rows[position]) {
            is Section -> holder.textView.text = row.title
            is Article -> {
                holder.textView.text = row.title
                holder.textView.onClick { onArticleClick(row.id) }
            }
        }
    }

    private companion object {
        const val SECTION = 0
        const val ARTICLE = 1
    }
}
