package tv.vhx.tv.home

import android.os.Bundle
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.api.RestClient
import tv.vhx.api.models.item.fullTakeoverThumbnail
import tv.vhx.tv.details.TvDetailsActivity
import tv.vhx.tv.home.explore.row.FirstRegularCollectionItemsListRow
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.row.CollectionItemsListRow

/** TV home: a row per home collection; the first row that is not featured (full takeover) is pushed down. */
class TvHomeFragment : RowsSupportFragment() {

    /**
     * Rows of the FirstRegularCollectionItemsListRow subclass get their own header presenter.
     * Every other collection row gets the plain one.
     */
    private val rows = ArrayObjectAdapter(ClassPresenterSelector().apply {
        addClassPresenter(FirstRegularCollectionItemsListRow::class.java, NoShadowListRowPresenter.getInstance(FirstRegularCollectionItemsListRow.HeaderPresenter))
        addClassPresenter(CollectionItemsListRow::class.java, NoShadowListRowPresenter.getInstance())
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = rows
        onItemViewClickedListener = TvDetailsActivity.onCardClicked
    }

    /** The first load adds the rows; later ones (back from details) bring renamed rows' titles up to date in place. */
    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // A failed request leaves the rows as they are, and the next resume tries again.
            val collections = runCatching { RestClient.homeCollections().toFlowable().awaitFirst() }.getOrNull() ?: return@launch
            // An empty adapter marks the first load. Later resumes only refresh what is already
            // shown.
            if (rows.size() == 0) {
                // Only the first collection without a full takeover thumbnail is marked, matched
                // by identity. If every collection has one, no row is marked.
                val firstRegular = collections.firstOrNull { it.fullTakeoverThumbnail == null }
                collections.forEach { CollectionItemsListRow.add(rows, CollectionItemsListRow.create(it, lifecycleScope, it === firstRegular), lifecycleScope) }
            } else {
                // Only titles are refreshed here. Collections added or removed since the first
                // load are not added or removed.
                collections.forEach { collection -> CollectionItemsListRow.update(rows, collection.id) { it.copy(title = collection.title) } }
            }
        }
    }
}
