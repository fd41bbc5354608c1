/*
 * Feeds one horizontal browse row. setPage stores the page's items and decides whether a trailing
 * see-more cell follows them, and positions past the items map to that cell. View types are
 * RowViewType ordinals, turned back into the enum to choose the featured or the plain cell layout.
 * Binding gives each item the row's collection as its parent, while the see-more cell binds the
 * collection itself.
 */
package tv.vhx.browse

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.extension.inflate
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** The cells of one browse row: the collection's first page of items, then a see-more cell if it has more. */
class BrowseRowItemsAdapter(
    private val collection: Collection,
    private val rowViewType: RowViewType,
    private val itemWidth: Int,
    private val onActionListener: (BrowseAction) -> Unit
) : RecyclerView.Adapter<BrowseRowItemViewHolder>() {

    /**
     * Empty until setPage, so the row shows no cells before its page loads.
     */
    private var items: List<Item> = emptyList()
    private var hasMore = false

    enum class RowViewType(val thumbnailType: ThumbnailType) {
        DefaultRowViewType(ThumbnailType.DEFAULT),
        SquareRowViewType(ThumbnailType.SQUARE),
        VerticalRowViewType(ThumbnailType.VERTICAL),
        FeaturedRowViewType(ThumbnailType.DEFAULT),
        SeeMoreRowViewType(ThumbnailType.DEFAULT);

        companion object {
            /**
             * The see-more type's ordinal, in the same form getItemViewType returns.
             */
            val seeMoreRowViewTypes = listOf(SeeMoreRowViewType.ordinal)
        }
    }

    fun setPage(page: CollectionItemsPage) {
        items = page.items
        // A featured row never gets a see-more cell, even when the collection has a next page.
        hasMore = page.pagination.hasNextPage && rowViewType != RowViewType.FeaturedRowViewType
        notifyDataSetChanged()
    }

    /**
     * With 10 items and more pages, the count is 11 and position 10 is the see-more cell.
     */
    override fun getItemCount() = items.size + if (hasMore) 1 else 0

    /**
     * Each item cell shares the row's type, and only positions past the items get the see-more
     * type.
     */
    override fun getItemViewType(position: Int) =
        if (position < items.size) rowViewType.ordinal else RowViewType.SeeMoreRowViewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrowseRowItemViewHolder {
        // Indexing values() works because view types are always ordinals from getItemViewType.
        val type = RowViewType.values()[viewType]
        val layout = if (type == RowViewType.FeaturedRowViewType) R.layout.browse_featured_cell else R.layout.browse_cell
        return BrowseRowItemViewHolder(parent.inflate(layout), itemWidth, type, onActionListener)
    }

    /** The see-more cell stands for the row's collection, so selecting it opens the collection. */
    override fun onBindViewHolder(holder: BrowseRowItemViewHolder, position: Int) =
        holder.bind(items.getOrNull(position)?.let { ItemContext(it, ContextParent.from(collection)) } ?: ItemContext(collection))

    /**
     * Lets the holder release what it bound before the view is reused.
     */
    override fun onViewRecycled(holder: BrowseRowItemViewHolder) = holder.clear()
}
