/*
 * Builds a Paging source that fetches a collection's items from the site API one page at a time,
 * and asks for another page only while the API reports one.
 */
package tv.vhx.tv.itemsgrid

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext

/** Pages (from 1) of the items a grid lists, PAGE_SIZE a page whatever load size is asked. */
class ItemsPagingSourceFactory(private val contentType: ContentType) {

    data class ContentType(val collectionId: Long) {
        companion object {
            fun from(itemContext: ItemContext<*>) = ContentType(itemContext.item.id)
        }
    }

    fun create(): PagingSource<Int, Item> = object : PagingSource<Int, Item>() {
        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Item> = try {
            // A null key means the first load, so paging starts at page 1. Later keys come from
            // nextKey below: 1, then 2, and so on while hasNextPage holds.
            val page = params.key ?: 1
            val result = BrandInteractor.siteApiClient.collection(contentType.collectionId).items(page, PAGE_SIZE, false).awaitFirst()
            LoadResult.Page(result.items, null, if (result.pagination.hasNextPage) page + 1 else null)
        } catch (e: Exception) {
            LoadResult.Error(e)
        }

        // Returning null makes a refresh start again from page 1.
        override fun getRefreshKey(state: PagingState<Int, Item>): Int? = null
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
