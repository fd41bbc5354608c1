package tv.vhx.tv.adapter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.Presenter

/** A row's cards; new items are diffed in, so only the cards that changed are rebound. */
class ItemsRowAdapter(presenter: Presenter) : ArrayObjectAdapter(presenter) {

    /**
     * The list is copied, so later changes to the caller's list don't affect the adapter.
     */
    fun setItems(items: List<Any>) = setItems(ArrayList(items), diff)

    private companion object {
        val diff = object : DiffCallback<Any>() {
            // Identity is plain equality, so an item that is no longer equal is treated as removed
            // and a new one inserted, not as changed.
            override fun areItemsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
            override fun areContentsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
        }
    }
}
