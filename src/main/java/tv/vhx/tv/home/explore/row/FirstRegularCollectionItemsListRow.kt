/*
 * Defines a row type whose only difference from CollectionItemsListRow is its type, together with
 * a header presenter for it. The nested singleton presenter builds header views as
 * NoAlphaRowHeaderPresenter does, then sets a top margin taken from a dimension resource.
 */
package tv.vhx.tv.home.explore.row

import android.view.ViewGroup
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.browse.CollectionItemsSource
import tv.vhx.extension.setMargins
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.NoAlphaRowHeaderPresenter
import tv.vhx.tv.row.CollectionItemsListRow

/**
 * All constructor arguments are passed to the superclass unchanged, and no behaviour is
 * overridden.
 */
class FirstRegularCollectionItemsListRow(
    collection: Collection,
    headerItem: HeaderItem?,
    adapter: ArrayObjectAdapter,
    collectionItemsSource: CollectionItemsSource<CardPresenter.CardItem>
) : CollectionItemsListRow(collection, headerItem, adapter, collectionItemsSource) {

    object HeaderPresenter : NoAlphaRowHeaderPresenter() {
        override fun onCreateViewHolder(parent: ViewGroup): androidx.leanback.widget.Presenter.ViewHolder {
            val holder = super.onCreateViewHolder(parent)
            // The margin is resolved in pixels from the header view's own resources each time a
            // view holder is created.
            val marginTop = holder.view.resources.getDimensionPixelSize(
                R.dimen.tv_first_regular_row_margin_top
            )
            // The margin is set after the superclass has built the view, so it applies to the
            // finished header.
            holder.view.setMargins(top = marginTop)
            return holder
        }
    }
}
