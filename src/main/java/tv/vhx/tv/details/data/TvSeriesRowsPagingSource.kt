/*
 * Loads a parent collection's children from the site API one page at a time and turns each child
 * that is itself a Collection into a list row with its own items source. Page keys are one-based
 * integers. Each load requests viewAllPosition items. Paging runs forward only: there is no
 * previous key, and the next key exists only while the API reports another page. An Exception
 * thrown while fetching or mapping is returned as LoadResult.Error and is not rethrown.
 */
package tv.vhx.tv.details.data

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Row
import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.api.models.collection.Collection
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.row.CollectionItemsListRow

/**
 * PagingSource for collections parts of a series in a tv show details page.
 */
class TvSeriesRowsPagingSource(
    val collection: Collection,
    private val coroutineScope: CoroutineScope,
    private val viewAllPosition: Int = 10,
) : PagingSource<Int, Row>() {
    override fun getRefreshKey(state: PagingState<Int, Row>): Int? {
        // The paging state is ignored, so an invalidation reloads from page 1 rather than near the
        // current scroll position.
        return 1 // we always refresh from the first page
    }

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Row> {
        return try {
            // A null key marks the initial load, which starts at page 1.
            val page = params.key ?: 1
            // awaitFirst suspends until the reactive stream emits its first value. The page size
            // equals viewAllPosition, which is 10 by default.
            val response = BrandInteractor.siteApiClient.collection(collection.id)
                .items(pageId = page, itemCount = viewAllPosition, metadata = true)
                .awaitFirst()
            // For example, page 2 with hasNextPage true gives nextKey 3, and false gives null,
            // which ends paging.
            val nextKey = if (response.pagination.hasNextPage) page + 1 else null
            // One presenter instance is shared by the adapters of every row built in this page.
            val cardPresenter = CardPresenter.getInstance()
            // Items that are not Collection instances are dropped, so a page may hold fewer rows
            // than were requested, or none.
            LoadResult.Page(
                response.items
                    .mapNotNull { it as? Collection }
                    .mapTo(mutableListOf()) { collection ->
                        val header = HeaderItem(collection.id, collection.title)
                        // Each row gets its own CollectionItemsSource. Its two view-all thresholds
                        // differ by one, so the default of 10 gives 10 for parents and 11 for
                        // children.
                        CollectionItemsListRow(
                            collection = collection,
                            headerItem = header,
                            adapter = ItemsRowAdapter(cardPresenter),
                            collectionItemsSource = CollectionItemsSource(
                                itemsApiClient = BrandInteractor.siteApiClient,
                                collection = collection,
                                coroutineScope = coroutineScope,
                                viewAllTowardParentItemCount = viewAllPosition,
                                viewAllTowardChildItemCount = viewAllPosition + 1,
                                itemTransform = { CardPresenter.CardItem.Item(it) },
                                collectionTransform = { CardPresenter.CardItem.Item(it) },
                                viewAllTransform = { CardPresenter.CardItem.ViewAll.Parent(it as Item) },
                                placeholderTransform = { CardPresenter.CardItem.Placeholder },
                            )
                        )
                    },
                prevKey = null,
                nextKey = nextKey,
            )
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }
}
