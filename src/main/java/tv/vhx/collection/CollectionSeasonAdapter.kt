/*
 * Lists seasons as plain padded TextViews, one per season, and hands the tapped season to the
 * callback.
 */
package tv.vhx.collection

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.api.models.collection.Collection
import tv.vhx.extension.onClick

class CollectionSeasonAdapter(
    private val seasons: List<Collection>,
    private val onSeasonSelected: (Collection) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { textSize = 18f; setPadding(48, 36, 48, 36) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = seasons[position].title
        // The click listener is set again on every bind and captures this bind's position.
        holder.itemView.onClick { onSeasonSelected(seasons[position]) }
    }

    override fun getItemCount() = seasons.size
}
