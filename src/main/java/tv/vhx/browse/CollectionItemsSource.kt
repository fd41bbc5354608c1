/*
 * Loads the row once, starting at construction, in the scope it is given. Its StateFlow starts
 * with placeholders and is then replaced by the loaded list, or by an empty list on failure.
 */
package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection

/**
 * A collection's row items: placeholders until loaded, then up to viewAllTowardParentItemCount items and, when the
 * viewAllTowardChildItemCount asked for show more, a View All card for the collection. A failed load empties the row.
 */
class CollectionItemsSource<T>(
    private val itemsApiClient: VimeoOTTApiClient,
    private val collection: Collection,
    coroutineScope: CoroutineScope,
    private val viewAllTowardParentItemCount: Int,
    private val viewAllTowardChildItemCount: Int,
    private val itemTransform: (Item) -> T,
    private val collectionTransform: (Collection) -> T,
    private val viewAllTransform: (Any) -> T,
    placeholderTransform: () -> T,
) {
    /**
     * Placeholder count is capped at 5: a parent count of 3 gives 3 placeholders, and 10 gives 5.
     */
    private val state = MutableStateFlow(List(minOf(viewAllTowardParentItemCount, PLACEHOLDERS)) { placeholderTransform() })

    val items: StateFlow<List<T>> get() = state

    init {
        // Launched from init, so the request starts as soon as the source is built.
        coroutineScope.launch { state.value = load() }
    }

    private suspend fun load(): List<T> = try {
        // Asks page 1 for viewAllTowardChildItemCount items, without metadata. That count can
        // exceed the shown count, which lets the load detect surplus items.
        val page = itemsApiClient.collection(collection.id)
            .items(pageId = 1, itemCount = viewAllTowardChildItemCount, metadata = false)
            .awaitFirst()
        // Nested collections go through collectionTransform and all other items through
        // itemTransform.
        val shown = page.items.take(viewAllTowardParentItemCount).map { if (it is Collection) collectionTransform(it) else itemTransform(it) }
        // With a parent count of 4 and 5 items returned, 4 cards plus View All are shown. With 3
        // items and no next page, only the 3 are shown.
        if (page.items.size > viewAllTowardParentItemCount || page.pagination.hasNextPage) shown + viewAllTransform(collection) else shown
    } catch (e: Exception) {
        // Any exception from the request or the transforms leaves an empty row.
        emptyList()
    }

    private companion object {
        const val PLACEHOLDERS = 5
    }
}
