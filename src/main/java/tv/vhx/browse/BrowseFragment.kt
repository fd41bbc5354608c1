/*
 * Builds the home screen in code as a vertical LinearLayout inside a ScrollView. Once the home
 * collections arrive, each one adds a title TextView and a horizontal RecyclerView. Every row has
 * its own adapter and its own request for the collection's first ten items. That request passes
 * through the play state update and reaches the adapter on the main thread. Selecting a cell opens
 * the details activity, and all subscriptions share one CompositeDisposable cleared with the view.
 */
package tv.vhx.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.api.RestClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.controllers.PlayStateController.updatePlayStates
import tv.vhx.details.ItemDetailsActivity
import tv.vhx.interactors.brand.BrandInteractor

/** Phone and tablet home: one row per home collection, the first one featured. */
class BrowseFragment : Fragment() {
    /**
     * Cleared rather than disposed in onDestroyView, so it stays usable if the view is created
     * again.
     */
    private val disposables = CompositeDisposable()
    private lateinit var rows: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rows = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        return ScrollView(inflater.context).apply { addView(rows) }
    }

    /**
     * A failed load is swallowed by the empty error handler, which leaves the screen blank.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        RestClient.homeCollections()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ collections -> collections.forEachIndexed { index, collection -> addRow(collection, index == 0) } }, {})
            .addTo(disposables)
    }

    private fun addRow(collection: Collection, featured: Boolean) {
        val context = requireContext()
        // Only the first collection becomes featured. The other rows take the first RowViewType
        // whose thumbnailType matches, which is DefaultRowViewType for DEFAULT because it is
        // declared before Featured and SeeMore. Every ThumbnailType has a matching entry, so first
        // finds one.
        val type = if (featured) BrowseRowItemsAdapter.RowViewType.FeaturedRowViewType else BrowseRowItemsAdapter.RowViewType.values().first { it.thumbnailType == collection.thumbnailType }
        // The screen width in pixels is passed to the view holders as the width they size their
        // cells from.
        val adapter = BrowseRowItemsAdapter(collection, type, resources.displayMetrics.widthPixels, ::onAction)
        rows.addView(TextView(context).apply { text = collection.title; textSize = 18f; setPadding(32, 32, 32, 8) })
        rows.addView(RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            this.adapter = adapter
        })
        // Requests page 1 with 10 items and metadata. firstOrError turns the Flowable into a
        // Single, and any error leaves the row without items.
        BrandInteractor.siteApiClient.collection(collection.id).items(1, 10, true).firstOrError()
            .updatePlayStates()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(adapter::setPage) {}
            .addTo(disposables)
    }

    private fun onAction(action: BrowseAction) {
        if (action is BrowseAction.ItemSelected) startActivity(ItemDetailsActivity.intent(requireContext(), action.itemContext, action.enterFullScreen))
    }

    /**
     * Clearing first drops any row or home request still in flight, so no callback touches the
     * destroyed views.
     */
    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
}
