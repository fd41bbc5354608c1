/*
 * Presents leanback list rows with a small zoom on focused items, sharing one presenter per header
 * presenter through a cached factory. Rebinds that carry a payload are handled in part: a
 * header-title payload rebinds only the header, and a list-items payload copies the new items into
 * the row adapter already bound, so its cards update in place. Any other rebind, or one that
 * cannot be done in place, falls back to a full bind by the superclass.
 */
package tv.vhx.tv.presenter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.RowPresenter
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.row.CollectionItemsListRow

class NoShadowListRowPresenter private constructor(headerPresenter: RowHeaderPresenter) : CollectionItemsListRow.Presenter(FocusHighlight.ZOOM_FACTOR_XSMALL) {

    init {
        // Turns off leanback's dimming of rows that are not selected.
        selectEffectEnabled = false
        this.headerPresenter = headerPresenter
    }

    companion object {
        const val CHANGE_LIST_ITEMS = "ContentChange"
        const val CHANGE_HEADER_TITLE = "UpdateRowTitle"
        private const val CARD_RECYCLED_POOL_SIZE = 35

        private const val MAX_VISIBLE_ROWS = 3
        private const val MAX_VISIBLE_CARDS_ON_ROW = 5
        private const val EXTRA_CARDS = 5

        /**
         * Repeated getInstance calls with the same header presenter return the same instance.
         */
        private val presenterMap: HashMap<RowHeaderPresenter, NoShadowListRowPresenter> = hashMapOf()

        fun getInstance(headerPresenter: RowHeaderPresenter = NoAlphaRowHeaderPresenter.getInstance()): NoShadowListRowPresenter {
            return presenterMap.getOrPut(headerPresenter) { NoShadowListRowPresenter(headerPresenter) }
        }
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?, payloads: MutableList<Any>?) {
        when {
            // The header payload is checked first, so a payload list holding both markers only
            // rebinds the header.
            payloads?.contains(CHANGE_HEADER_TITLE) == true -> {
                getRowViewHolder(viewHolder)?.let {
                    headerPresenter.onBindViewHolder(it.headerViewHolder, item)
                }
            }
            // Items are read from the new row's ArrayObjectAdapter; a row whose adapter is not
            // that type, or has no items, gets a full bind instead.
            payloads?.contains(CHANGE_LIST_ITEMS) == true -> {
                ((item as? ListRow)?.adapter as? ArrayObjectAdapter)?.unmodifiableList<Any>()?.takeUnless { it.isEmpty() }
                    ?.let {
                        // In-place replacement works only while the view holder's row still holds
                        // an ItemsRowAdapter or ArrayObjectAdapter; any other adapter gets a full
                        // bind.
                        when (val row = getRowViewHolder(viewHolder)?.row) {
                            is ListRow -> when (val adapter = row.adapter) {
                                // CHANGE_LIST_ITEMS notification can only be processed as long as the viewholder's row adapter does not change
                                is ItemsRowAdapter -> adapter.setItems(it)
                                is ArrayObjectAdapter -> adapter.setItems(it, null)
                                else -> super.onBindViewHolder(viewHolder, item, payloads)
                            }
                            else -> super.onBindViewHolder(viewHolder, item, payloads)
                        }
                    } ?: super.onBindViewHolder(viewHolder, item, payloads)
            }
            else -> super.onBindViewHolder(viewHolder, item, payloads)
        }
    }

    /**
     * Rows share a pool of 35 recycled views for CardPresenter cards; other presenters keep the
     * superclass size.
     */
    override fun getRecycledPoolSize(presenter: Presenter?): Int {
        return when (presenter) {
            is CardPresenter -> CARD_RECYCLED_POOL_SIZE
            else -> super.getRecycledPoolSize(presenter)
        }
    }
}
