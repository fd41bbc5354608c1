/*
 * Builds a leanback details screen from intent extras: a product passed as JSON is shown at once,
 * a video id is fetched and given actions, and any other id is fetched as a collection. All
 * content sits in the single rows adapter, with the details row at index 0 above every list row.
 * Collection items or a series' season rows are loaded page by page, and metadata choices either
 * open another details screen or run a search.
 */
package tv.vhx.tv.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingSource
import com.valrebex.player.ott.models.video.metadata.ParentMetadata
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.awaitFirst
import kotlinx.coroutines.withContext
import tv.vhx.R
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.OTTApi
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoMetadata
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.controllers.ExtraFileController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.details.data.TvSeriesRowsPagingSource
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.tv.player.TvPlaybackActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.CardPresenter.CardItem
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.row.CollectionItemsListRow
import com.valrebex.player.ott.models.Item as OttItem

/** TV details of a video (play, more info, extras) or a collection (its items; a series: a row per season). */
class TvDetailsActivity : FragmentActivity() {

    /**
     * The selector picks a presenter by the row's class: DetailsOverviewRow gets the full-width
     * details presenter, whose action clicks go to onAction, and ListRow gets the shared row
     * presenter.
     */
    private val rows = ArrayObjectAdapter(ClassPresenterSelector().apply {
        addClassPresenter(DetailsOverviewRow::class.java, FullWidthDetailsOverviewRowPresenter(DescriptionPresenter()).apply {
            setOnActionClickedListener { onAction(it) }
        })
        addClassPresenter(ListRow::class.java, NoShadowListRowPresenter.getInstance())
    })
    /**
     * Set only by showVideo; until then, and on product or collection screens, onAction ignores
     * clicks.
     */
    private var video: Video? = null
    /**
     * The current search results row, removed before new results are added so at most one is
     * shown.
     */
    private var resultsRow: ListRow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragment = RowsSupportFragment().apply {
            adapter = rows
            onItemViewClickedListener = onCardClicked
        }
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
        val id = intent.getLongExtra(EXTRA_ID, 0)
        val client = BrandInteractor.siteApiClient
        lifecycleScope.launch {
            val product = intent.getStringExtra(EXTRA_PRODUCT)
            // A product extra wins over the video flag; it is parsed with the same gson that
            // onCardClicked serialised it with.
            if (product != null) {
                rows.add(DetailsOverviewRow(OTTApi.gson.fromJson(product, OTTProduct::class.java)))
            } else if (intent.getBooleanExtra(EXTRA_VIDEO, false)) {
                // Runs on the IO dispatcher; any failure is caught and leaves no details row.
                runCatching { withContext(Dispatchers.IO) { client.video(id).get() } }.onSuccess(::showVideo)
            } else {
                // Only the first emission is used; a failed or empty fetch is caught and nothing
                // is shown.
                runCatching { client.collection(id).get().toFlowable().awaitFirst() }.onSuccess(::showCollection)
            }
        }
    }

    /** Back from a metadata selection's details, focus returns to it. */
    override fun onResume() {
        // The dialog is found by its class name as tag; with none attached this does nothing.
        super.onResume()
        (supportFragmentManager.findFragmentByTag(TvMetadataDialog::class.java.name) as? TvMetadataDialog)?.restoreFocus()
    }

    private fun showVideo(video: Video) {
        this.video = video
        AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, collectionId = video.metadata?.parent?.id, videoId = video.id)
        // Play is always offered; More info only with metadata, Extras only with at least one
        // extra, which openExtras needs because it opens the first.
        rows.add(0, DetailsOverviewRow(video).apply {
            addAction(Action(PLAY, getString(R.string.tv_details_play)))
            if (video.metadata != null) addAction(Action(MORE_INFO, getString(R.string.tv_details_more_info)))
            if (video.extras.isNotEmpty()) addAction(Action(EXTRAS, getString(R.string.tv_details_extras)))
        })
    }

    private fun showCollection(collection: Collection) {
        rows.add(0, DetailsOverviewRow(collection))
        AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, collectionId = collection.id)
        // Any non-series type gets a single row of its items; a series falls through to season
        // rows.
        if (collection.type != CollectionType.SERIES) {
            // The collection's own row: all of its items, page by page, with no View All back to this page.
            val adapter = ItemsRowAdapter(CardPresenter.getInstance()).also { rows.add(ListRow(HeaderItem(collection.id, collection.title), it)) }
            // loadPages returns Unit, so this return starts loading and skips the series path;
            // each page is appended at the row's end.
            return loadPages(ItemsPagingSourceFactory(ItemsPagingSourceFactory.ContentType(collection.id)).create()) { page ->
                adapter.addAll(adapter.size(), page.map { CardItem.Item(it) })
            }
        }
        // A row per season, appended page by page.
        loadPages(TvSeriesRowsPagingSource(collection, lifecycleScope)) { page -> page.forEach { CollectionItemsListRow.add(rows, it as CollectionItemsListRow, lifecycleScope) } }
    }

    /** Loads source's pages in turn until there is no next page, handing each to onPage. */
    private fun <T : Any> loadPages(source: PagingSource<Int, T>, onPage: (List<T>) -> Unit) {
        lifecycleScope.launch {
            var params: PagingSource.LoadParams<Int> = PagingSource.LoadParams.Refresh(null, 0, false)
            while (true) {
                // Stops at the first result that is not a Page, such as an error.
                val page = source.load(params) as? PagingSource.LoadResult.Page ?: break
                onPage(page.data)
                // Each later load appends from the previous nextKey: nextKeys 2, 3, null give a
                // refresh, then 2, then 3, then stop. The loop runs in lifecycleScope, so it ends
                // with the activity.
                params = PagingSource.LoadParams.Append(page.nextKey ?: break, 0, false)
            }
        }
    }

    private fun onAction(action: Action) {
        val video = video ?: return
        when (action.id) {
            PLAY -> play(video)
            // Without metadata the click returns without showing anything.
            MORE_INFO -> showMetadata(video.metadata ?: return)
            EXTRAS -> openExtras(video)
        }
    }

    /** Plays the video in the TV player, the other videos of its collection around it as the playlist. */
    fun play(video: Video) {
        lifecycleScope.launch {
            // The canonical collection's video ids become the playlist only if they include this
            // video; otherwise, or with no collection id or a failed fetch, it is just this video.
            val ids = video.canonicalCollectionId?.let { collectionId ->
                runCatching {
                    BrandInteractor.siteApiClient.collection(collectionId).videos().toFlowable().awaitFirst().map { it.id }
                }.getOrNull()
            }?.takeIf { video.id in it } ?: listOf(video.id)
            startActivity(Intent(this@TvDetailsActivity, TvPlaybackActivity::class.java)
                .putExtra(TvPlaybackActivity.EXTRA_VIDEO_IDS, ids.toLongArray())
                .putExtra(TvPlaybackActivity.EXTRA_INDEX, ids.indexOf(video.id))
                .putExtra(TvPlaybackActivity.EXTRA_LIVE, video.isLiveVideo))
        }
    }

    private fun showMetadata(metadata: VideoMetadata) = TvMetadataDialog().apply {
        setMetadata(metadata.parent, metadata.cast, metadata.crew, metadata.genres, metadata.tags)
        onItemSelected = { item ->
            if (item is ParentMetadata) {
                // The dialog stays open behind the new screen, so on return onResume can give
                // focus back to it.
                startActivity(detailsIntent(this@TvDetailsActivity, item.id, false))
            } else {
                dismiss()
                search(item.name.orEmpty())
            }
        }
    }.show(supportFragmentManager)

    /** Searches a person, genre or tag by name; the results become the last row. */
    private fun search(query: String) {
        AnalyticsClient.searchPerformed(query)
        lifecycleScope.launch {
            // A failed or empty search returns early and keeps the previous results row.
            val page = runCatching { RestClient.search(query).toFlowable().awaitFirst() }.getOrNull() ?: return@launch
            resultsRow?.let(rows::remove)
            val adapter = ItemsRowAdapter(CardPresenter.getInstance()).apply { setItems(page.items.map { CardItem.Item(it) }) }
            resultsRow = ListRow(HeaderItem(getString(R.string.tv_search_results, query)), adapter).also(rows::add)
        }
    }

    /** Extras don't open on TV: ExtraFileController answers with the "not supported" dialog, which names the site in bold. */
    private fun openExtras(video: Video) {
        // Only the first extra is passed on, with the video as its parent; any target other than a
        // Dialog is ignored.
        val target = ExtraFileController(Screen.VIDEO_DETAIL).open(ItemContext(video.extras.first(), ContextParent.from(video)))
        (target as? NavigationTarget.Dialog)?.dialog?.show(supportFragmentManager, null)
    }

    private class DescriptionPresenter : AbstractDetailsDescriptionPresenter() {
        override fun onBindDescription(viewHolder: ViewHolder, item: Any) {
            // Every details row's item must be an OttItem, or this cast throws.
            viewHolder.title.text = (item as OttItem).title
            viewHolder.body.text = item.descriptionPlainText
        }
    }

    companion object {
        private const val EXTRA_ID = "id"
        private const val EXTRA_VIDEO = "video"
        private const val EXTRA_PRODUCT = "product"
        private const val PLAY = 1L
        private const val MORE_INFO = 2L
        private const val EXTRAS = 3L

        /**
         * A false video flag makes onCreate fetch the id as a collection; the intent carries no
         * product.
         */
        fun detailsIntent(context: Context, id: Long, video: Boolean): Intent =
            Intent(context, TvDetailsActivity::class.java).putExtra(EXTRA_ID, id).putExtra(EXTRA_VIDEO, video)

        /** A card opens its video's, collection's or product's details, a live event its video's; View All opens the row's collection. */
        val onCardClicked = OnItemViewClickedListener { viewHolder, card, _, _ ->
            val item = (card as? CardItem.Item)?.item ?: (card as? CardItem.ViewAll.Parent)?.item
            val context = viewHolder.view.context
            // Any other type, or no item, does nothing, as does a live event without a video id. A
            // product is sent as JSON since its details are shown without a fetch.
            when (item) {
                is Video -> context.startActivity(detailsIntent(context, item.id, true))
                is Collection -> context.startActivity(detailsIntent(context, item.id, false))
                is LiveEvent -> item.videoId?.let { context.startActivity(detailsIntent(context, it, true)) }
                is OTTProduct -> context.startActivity(Intent(context, TvDetailsActivity::class.java).putExtra(EXTRA_PRODUCT, OTTApi.gson.toJson(item)))
            }
        }
    }
}
