/*
 * Base view holder whose clear() lets an adapter reset it on recycling.
 */
package tv.vhx.collection.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ClearableItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun clear()
}
