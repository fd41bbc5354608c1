/*
 * Finds the first playable video for an item context by loading the first page of its items. For a
 * series collection those items are treated as seasons, so one season is picked and its own first
 * page is loaded instead. Returns null when nothing loads or no OttVideo is among the items.
 */
package tv.vhx.interactors.collection

import androidx.paging.PagingSource
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

class FirstVideoInteractor(
    private val itemContext: ItemContext<*>,
    private val seasonId: Long? = null
) {

    suspend fun get(): OttVideo? {
        val items = loadItems(itemContext).let {
            if (!isSeries(itemContext)) {
                it
            } else {
                val seasonContext = getSeason(it)
                seasonContext?.let { season -> loadItems(season) } ?: emptyList()
            }
        }
        return items.filterIsInstance<OttVideo>().firstOrNull()
    }

    private suspend fun loadItems(itemContext: ItemContext<*>): List<Item> {
        val contentType = ItemsPagingSourceFactory.ContentType.from(itemContext)
        val pagingSource = ItemsPagingSourceFactory(contentType).create()
        // A Refresh with a null key requests the initial page only, and any error or invalid
        // result yields an empty list rather than throwing.
        val params = PagingSource.LoadParams.Refresh<Int>(null, 0, false)
        return when (val load = pagingSource.load(params)) {
            is PagingSource.LoadResult.Page -> load.data
            else -> emptyList()
        }
    }

    // Picks the requested season, falling back to the first one in the list
    private fun getSeason(list: List<Item>): ItemContext<Item>? {
        val item = list.find { it.id == seasonId } ?: list.firstOrNull()
        // The chosen season keeps the original item as its parent context.
        return item?.let { ItemContext(it, ContextParent.from(itemContext.item)) }
    }

    private fun isSeries(itemContext: ItemContext<*>): Boolean {
        val item = itemContext.item
        return item is Collection && item.type == CollectionType.SERIES
    }
}
