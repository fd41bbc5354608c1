package tv.vhx.tv.row

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.vhx.api.models.collection.Collection
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.home.explore.row.FirstRegularCollectionItemsListRow
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import com.valrebex.player.ott.models.Item as OttItem

/** A row of a collection's cards, filled by its items source. */
open class CollectionItemsListRow(
    val collection: Collection,
    headerItem: HeaderItem?,
    adapter: ArrayObjectAdapter,
    val collectionItemsSource: CollectionItemsSource<CardItem>,
) : ListRow(headerItem, adapter) {

    /**
     * A read-only view of the cards the row's adapter holds now.
     */
    private val cards get() = (adapter as ArrayObjectAdapter).unmodifiableList<Any>()

    /** This row with a new title or items: a new row object, which the rows diff hands to the presenter in place. */
    fun copy(title: String? = headerItem?.name, items: List<Any> = cards) = create(collection, title, items, collectionItemsSource, this is FirstRegularCollectionItemsListRow)

    /**
     * Same zoom as ListRowPresenter, with row shadows off.
     */
    open class Presenter(focusZoomFactor: Int) : ListRowPresenter(focusZoomFactor) {
        init {
            shadowEnabled = false
        }
    }

    companion object {
        private const val ROW_SIZE = 10

        /** Rows of one collection are the same row; a new title or new cards reach its presenter as payloads. */
        private val diff = object : DiffCallback<Any>() {
            // The same collection id means the same row. A new row object for it then changes in
            // place instead of being removed and inserted.
            override fun areItemsTheSame(oldItem: Any, newItem: Any) =
                oldItem === newItem || oldItem is CollectionItemsListRow && newItem is CollectionItemsListRow && oldItem.collection.id == newItem.collection.id

            // Contents match only when both the title and the card list are equal.
            override fun areContentsTheSame(oldItem: Any, newItem: Any) = oldItem === newItem || oldItem is CollectionItemsListRow &&
                newItem is CollectionItemsListRow && oldItem.headerItem?.name == newItem.headerItem?.name && oldItem.cards == newItem.cards

            // A title change wins. When the title and the cards both change, only
            // CHANGE_HEADER_TITLE is sent.
            override fun getChangePayload(oldItem: Any, newItem: Any): Any =
                if ((oldItem as ListRow).headerItem?.name != (newItem as ListRow).headerItem?.name) NoShadowListRowPresenter.CHANGE_HEADER_TITLE
                else NoShadowListRowPresenter.CHANGE_LIST_ITEMS
        }

        /** The row of collection's first cards, loading in scope. */
        fun create(collection: Collection, scope: CoroutineScope, firstRegular: Boolean = false): CollectionItemsListRow {
            val source = CollectionItemsSource(BrandInteractor.siteApiClient, collection, scope, ROW_SIZE, ROW_SIZE + 1, { CardItem.Item(it) },
                { CardItem.Item(it) }, { CardItem.ViewAll.Parent(it as OttItem) }, { CardItem.Placeholder })
            // The row starts with whatever the source holds now, then follows it through add().
            return create(collection, collection.title, source.items.value, source, firstRegular)
        }

        private fun create(collection: Collection, title: String?, items: List<Any>, source: CollectionItemsSource<CardItem>, firstRegular: Boolean): CollectionItemsListRow {
            // The header id is the collection id.
            val header = HeaderItem(collection.id, title)
            val adapter = ItemsRowAdapter(CardPresenter.getInstance()).apply { setItems(items) }
            // A first regular row becomes the subclass, which the home presenter selector gives
            // its own header presenter.
            return if (firstRegular) FirstRegularCollectionItemsListRow(collection, header, adapter, source) else CollectionItemsListRow(collection, header, adapter, source)
        }

        /** Replaces the row of collectionId in rows by change(row). */
        fun update(rows: ArrayObjectAdapter, collectionId: Long, change: (CollectionItemsListRow) -> CollectionItemsListRow) =
            rows.setItems(rows.unmodifiableList<Any>().map { if (it is CollectionItemsListRow && it.collection.id == collectionId) change(it) else it }, diff)

        /** Adds row to rows, where it then follows its source's items. */
        fun add(rows: ArrayObjectAdapter, row: CollectionItemsListRow, scope: CoroutineScope) {
            rows.add(row)
            // Each emission finds the row by id, so it copies the current row and keeps any title
            // set since. Collecting lasts as long as scope.
            scope.launch { row.collectionItemsSource.items.collect { items -> update(rows, row.collection.id) { it.copy(items = items) } } }
        }
    }
}
