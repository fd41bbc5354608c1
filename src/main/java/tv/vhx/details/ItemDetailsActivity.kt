/*
 * Shows one item's details on phones. The item and an optional parent travel in the intent as a
 * class name and JSON, and onCreate rebuilds them. A collection loads its items, and a series
 * first loads its seasons and then the chosen season's episodes. A video shows its extras and
 * comments. The watch button sends each item type to the player its own way, and products hide it.
 * Rx subscriptions share one CompositeDisposable cleared in onDestroy, and the first-video lookup
 * runs in lifecycleScope.
 */
package tv.vhx.details

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.OTTApi
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.collection.CollectionSeasonAdapter
import tv.vhx.collection.season.SeasonFullscreenDialog
import tv.vhx.comment.CommentOptionsBottomSheetDialog
import tv.vhx.comment.CommentOptionsBottomSheetDialog.CommentOption
import tv.vhx.controllers.ExtraFileController
import tv.vhx.extension.onClick
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.collection.FirstVideoInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.description.ItemDescriptionView
import tv.vhx.video.player.PlayerActivity

/** Phone details of an item: description, watch button, a collection's items (a series' by season), a video's extras and comments. */
class ItemDetailsActivity : AppCompatActivity() {
    /**
     * Cleared in onDestroy, so responses that arrive after the activity is gone are dropped.
     */
    private val disposables = CompositeDisposable()
    /**
     * Every extra opened here goes through a controller built for the video detail screen.
     */
    private val extraFileController = ExtraFileController(Screen.VIDEO_DETAIL)
    private lateinit var itemContext: ItemContext<Item>
    /**
     * Kept in a field so each re-render keeps the expanded state. It is not saved, so a recreated
     * activity starts collapsed.
     */
    private var descriptionExpanded = false
    /**
     * Filled only when the item is a series.
     */
    private var seasons: List<Collection> = emptyList()
    /**
     * The season shown in the list, and the season watch() starts from. It stays null until a
     * series' seasons load.
     */
    private var season: Collection? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_details)
        // The item extra must be present, or the !! throws here. The parent extra may be missing
        // and becomes null.
        itemContext = ItemContext(intent.model(EXTRA_ITEM)!!, intent.model(EXTRA_PARENT))
        val item = itemContext.item
        title = item.title
        renderDescription()
        findViewById<View>(R.id.details_watch_button).apply {
            // Hidden for products, and watch() has no branch for them either.
            visibility = if (item is OTTProduct) View.GONE else View.VISIBLE
            onClick { watch() }
        }
        findViewById<View>(R.id.details_season_button).onClick { showSeasons() }
        if (item is Collection) {
            AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, collectionId = item.id)
            loadItems(item)
        }
        if (item is Video) {
            AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, item.id, itemContext.parent)
            findViewById<View>(R.id.details_comments_title).visibility = View.VISIBLE
            // The extras title appears only when there are extras, but fill still runs and clears
            // the container.
            if (item.extras.isNotEmpty()) findViewById<View>(R.id.details_extras_title).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.details_extras).fill(item.extras, { it.title }, ::openExtra)
            loadComments(item)
        }
        // Runs after setup, before any seasons have loaded, so a series is played with a null
        // season id.
        if (intent.getBooleanExtra(EXTRA_PLAY, false)) watch()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /**
     * Rebinds the whole description state. The expand and collapse callbacks flip the flag and
     * call this again.
     */
    private fun renderDescription() {
        val metadata = (itemContext.item as? Video)?.metadata
        findViewById<ItemDescriptionView>(R.id.details_description).bind(ItemDescriptionView.State(
            itemContext.item.descriptionPlainText, descriptionExpanded,
            metadata?.tags.orEmpty(), metadata?.cast.orEmpty(), metadata?.crew.orEmpty(),
            onExpandDescription = { descriptionExpanded = true; renderDescription() },
            onCollapseDescription = { descriptionExpanded = false; renderDescription() },
        ))
    }

    /**
     * A live event without a videoId does nothing, and products match no branch.
     */
    private fun watch() {
        when (val item = itemContext.item) {
            is Video -> play(item)
            is LiveEvent -> item.videoId?.let { PlayerActivity.start(this, it) }
            is Collection -> lifecycleScope.launch { FirstVideoInteractor(itemContext, season?.id).get()?.let(::play) }
        }
    }

    /**
     * Only the video's id is handed to the player.
     */
    fun play(video: OttVideo) = PlayerActivity.start(this, video.id)

    /** A series lists the episodes of the chosen season (the first at start), other collections their items. */
    private fun loadItems(collection: Collection) {
        // Loads page 1 with 50 items and metadata, so items beyond the first 50 never appear.
        BrandInteractor.siteApiClient.collection(collection.id).items(1, 50, true).firstOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ page ->
                if (collection.type == CollectionType.SERIES) {
                    // Only collections count as seasons. Other items in a series page are dropped,
                    // and with none the season button stays hidden.
                    seasons = page.items.filterIsInstance<Collection>()
                    // Selecting the first season calls loadItems again, this time for the season,
                    // whose items fill the list.
                    seasons.firstOrNull()?.let(::selectSeason)
                } else {
                    findViewById<LinearLayout>(R.id.details_items).fill(page.items, { it.title }) {
                        // Tapping an item opens another details screen with this collection as its
                        // parent.
                        startActivity(intent(this, ItemContext(it, ContextParent.from(collection))))
                    }
                }
            }, { VHXApplication.showToast(R.string.item_details_generic_title_error) })
            .addTo(disposables)
    }

    /**
     * Records the season before loading it, so a watch during the load already uses the new
     * season.
     */
    private fun selectSeason(selected: Collection) {
        season = selected
        findViewById<Button>(R.id.details_season_button).apply {
            text = selected.title
            visibility = View.VISIBLE
        }
        loadItems(selected)
    }

    private fun showSeasons() {
        // Declared lateinit so the adapter's callback can dismiss the dialog it is being built
        // into.
        lateinit var dialog: SeasonFullscreenDialog
        dialog = SeasonFullscreenDialog(this, CollectionSeasonAdapter(seasons) {
            dialog.dismiss()
            selectSeason(it)
        }) {}
        dialog.show()
    }

    private fun openExtra(extra: ExtraFile) {
        // A denied extra throws ExtraFileAccessDeniedException, which is turned into a toast.
        val target = try {
            extraFileController.open(ItemContext(extra, ContextParent.from(itemContext.item)))
        } catch (e: ExtraFileController.ExtraFileAccessDeniedException) {
            // showToast's result is returned just to leave the method.
            return VHXApplication.showToast(R.string.details_extra_access_denied_text)
        }
        // Only these two targets are acted on. The async intent starts the activity once it
        // resolves, or shows an error toast.
        when (target) {
            is NavigationTarget.AsyncIntent -> target.intent
                .subscribe(::startActivity) { VHXApplication.showToast(R.string.item_details_generic_title_error) }
                .addTo(disposables)
            is NavigationTarget.Dialog -> target.dialog.show(supportFragmentManager, null)
        }
    }

    /**
     * A deleted comment has null content and shows the deleted text instead. A failed load is
     * swallowed.
     */
    private fun loadComments(video: Video) {
        RestClient.comments(video.id)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ page ->
                findViewById<LinearLayout>(R.id.details_comments).fill(page.items, {
                    "${it.userName}: ${it.content ?: getString(R.string.details_comment_deleted_text)}"
                }) { comment ->
                    val sheet = CommentOptionsBottomSheetDialog(comment, supportFragmentManager)
                    // Each option chosen on the sheet goes to onCommentOption for this video.
                    sheet.itemSelectedListener = { onCommentOption(it, video) }
                    sheet.show()
                }
            }, {})
            .addTo(disposables)
    }

    /**
     * Each option becomes a Completable. Success reloads the comments, and failure shows a toast.
     * Copy writes the clipboard inside fromAction, and Edit completes at once, so it only reloads.
     */
    private fun onCommentOption(option: CommentOption, video: Video) {
        val comment = option.comment
        when (option) {
            is CommentOption.Copy -> Completable.fromAction {
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(comment.userName, comment.content))
            }
            is CommentOption.Delete -> RestClient.deleteComment(comment)
            is CommentOption.Report -> RestClient.reportComment(comment)
            is CommentOption.BlockUser -> RestClient.blockUser(comment)
            is CommentOption.UnblockUser -> RestClient.unblockUser(comment)
            is CommentOption.Edit -> Completable.complete()
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loadComments(video) }, { VHXApplication.showToast(R.string.item_details_generic_title_error) })
            .addTo(disposables)
    }

    /**
     * Removes the old views first, so calling fill again replaces the entries.
     */
    private fun <T> LinearLayout.fill(entries: List<T>, label: (T) -> CharSequence?, onSelected: (T) -> Unit) {
        removeAllViews()
        entries.forEach { entry ->
            addView(TextView(context).apply {
                text = label(entry)
                setPadding(0, 24, 0, 24)
                onClick { onSelected(entry) }
            })
        }
    }

    companion object {
        private const val EXTRA_ITEM = "item"
        private const val EXTRA_PARENT = "parent"
        private const val EXTRA_PLAY = "play"

        /** play: start the item's video at once. Models travel as "class name \n JSON". */
        fun intent(context: Context, itemContext: ItemContext<Item>, play: Boolean = false): Intent =
            Intent(context, ItemDetailsActivity::class.java)
                .putExtra(EXTRA_ITEM, itemContext.item.toExtra())
                .putExtra(EXTRA_PARENT, itemContext.parent?.toExtra())
                .putExtra(EXTRA_PLAY, play)

        /**
         * The class name comes before the first newline so that model can tell which class to read
         * the JSON as.
         */
        private fun Any.toExtra() = javaClass.name + "\n" + OTTApi.gson.toJson(this)

        /**
         * Splits at the first newline, which cannot fall inside the class name. The class must be
         * loadable by that name, and because the cast is unchecked, a type mismatch fails only
         * where the value is used.
         */
        private fun <T> Intent.model(key: String): T? = getStringExtra(key)?.let {
            @Suppress("UNCHECKED_CAST")
            OTTApi.gson.fromJson(it.substringAfter('\n'), Class.forName(it.substringBefore('\n'))) as T
        }
    }
}
