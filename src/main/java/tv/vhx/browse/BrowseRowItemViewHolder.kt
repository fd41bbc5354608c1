/*
 * Renders one cell of a browse row and routes its clicks to an optional action listener. The
 * constructor sizes the cell and sets its thumbnail's aspect behaviour from the row view type,
 * once per holder. bind() sets the shared title, lock and thumbnail, then hands off to a per-type
 * binder (collection, product, video or live event), then sets up the my-list button, then decides
 * the trailer button on phones. Live items pass through setupLiveInfo, which picks badges and
 * buttons by live status. Async play-state and my-list subscriptions share one CompositeDisposable
 * that clear() empties when the holder is reset.
 */
package tv.vhx.browse

import android.content.res.Configuration
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getFormattedCount
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.item.fullTakeoverThumbnail
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.squareThumbnailOrBlank
import tv.vhx.api.models.item.verticalThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveInfo
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.getFormattedSuffixed
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.controllers.PlayStateController
import tv.vhx.controllers.UserController
import tv.vhx.home.HomeActivity
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.label.getFormattedCount
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.ui.live.toLiveBadgeViewState
import tv.vhx.util.Device
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.AspectRatioImageView
import tv.vhx.extension.onClick
import tv.vhx.util.ui.theme.ThemeManager

/**
 * itemWidth is read only in init, and only for non-featured rows, to compute the cell width; the
 * listener may be null, in which case clicks do nothing.
 */
class BrowseRowItemViewHolder(
    val itemView: View,
    itemWidth: Int,
    private val itemViewType: BrowseRowItemsAdapter.RowViewType,
    private var onActionListener: ((BrowseAction) -> Unit)? = null
) : ClearableItemViewHolder(itemView) {

    /**
     * Collects the progress-bar play-state sync and the my-list lookup and toggle requests;
     * clear() is the only place that empties it.
     */
    val disposables = CompositeDisposable()
    /**
     * Null until bind runs and again after clear(); onItemSelectedAction does nothing while it is
     * null.
     */
    private var itemContext: ItemContext<Item>? = null

    /**
     * Each lookup is nullable because findViewById returns null when the inflated layout lacks
     * that id, so every use below goes through a safe call.
     */
    private val title: TextView? = itemView.findViewById(R.id.browse_cell_title)
    private val subtitle: TextView? = itemView.findViewById(R.id.browse_cell_subtitle)
    private val description: TextView? = itemView.findViewById(R.id.browse_cell_description)
    private val thumb: AspectRatioImageView? = itemView.findViewById(R.id.browse_cell_thumbnail)
    private val fullTakeover: ImageView? = itemView.findViewById(R.id.full_takeover)
    private val duration: TextView? = itemView.findViewById(R.id.browse_cell_duration)
    private val lock: View? = itemView.findViewById(R.id.lock_overlay)
    private val progressBar: ProgressBar? = itemView.findViewById(R.id.browse_cell_continue_progress)

    private val scheduleEventButton: View? = itemView.findViewById(R.id.schedule_event_button)
    private val detailsButton: View? = itemView.findViewById(R.id.details_button)
    private val watchNowButton: TextView? = itemView.findViewById(R.id.watch_now_button)
    private val trailerButton: View? = itemView.findViewById(R.id.watch_trailer_button)
    private val addToMyList: TextView? = itemView.findViewById(R.id.my_list_button)
    private val liveBadgeView: LiveBadgeView? = itemView.findViewById(R.id.live_badge_view)

    /**
     * Recomputed on every read, so each bind uses the current device orientation.
     */
    private val isTabletOnPortrait: Boolean
        get() = Device.getType() == Device.Type.TABLET && Device.getOrientation() == Configuration.ORIENTATION_PORTRAIT

    private val isFeatured: Boolean
        get() = itemViewType == BrowseRowItemsAdapter.RowViewType.FeaturedRowViewType

    /**
     * Non-featured cells get a fixed width scaled by the thumbnail type, e.g. itemWidth 300 with a
     * modifier of 1.5 gives roundToInt(450.0) = 450 px. Featured cells keep their layout width and
     * only choose whether height (tablet) or width (phone) drives the image's aspect ratio.
     */
    init {
        if (!isFeatured) {
            liveBadgeView?.labelTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            val cellWidth: Int = (itemWidth * itemViewType.thumbnailType.cellWidthModifier).roundToInt()
            itemView.layoutParams.width = cellWidth
            thumb?.setAspectRatio(itemViewType.thumbnailType.aspectRatio)
        } else if (Device.getType() == Device.Type.TABLET) {
            thumb?.setAspectRatioConstraintBase(AspectRatioImageView.AspectRatioConstraintBase.HEIGHT)
        } else {
            thumb?.setAspectRatioConstraintBase(AspectRatioImageView.AspectRatioConstraintBase.WIDTH)
        }

        // All three targets send the same ItemSelected action; only the watch-now button asks for
        // full screen.
        itemView.onClick { onItemSelectedAction() }
        fullTakeover?.onClick { onItemSelectedAction() }
        watchNowButton?.onClick { onItemSelectedAction(enterFullScreen = true) }
    }

    /**
     * Reads itemContext and the listener at click time, so a click lands on whatever item is bound
     * at that moment.
     */
    private fun onItemSelectedAction(enterFullScreen: Boolean = false) {
        val context = itemContext ?: return
        val onActionListener = onActionListener ?: return
        onActionListener(BrowseAction.ItemSelected(context, enterFullScreen))
    }

    /**
     * Products never show a duration and always offer watch now; the trailer button depends on the
     * product's trailer id.
     */
    private fun bindProduct(item: OTTProduct) {
        duration?.visibility = View.INVISIBLE

        val subtitleText: String = getFormattedCount(item)
        subtitle?.apply {
            text = subtitleText
            visibility = when {
                // On tablets a blank count collapses the subtitle; on phones it stays visible with
                // empty text.
                subtitleText.isBlank() && Device.getType() == Device.Type.TABLET -> View.GONE
                else -> View.VISIBLE
            }
        }
        description?.apply {
            text = item.descriptionPlainText
            visibility = when {
                // Description is hidden when blank and always hidden on a portrait tablet.
                text.isNullOrBlank() || isTabletOnPortrait -> View.GONE
                else -> View.VISIBLE
            }
        }

        // Hidden here for good: setupMyListButton returns early for products and never shows it
        // again.
        addToMyList?.visibility = View.GONE
        watchNowButton?.visibility = View.VISIBLE
        watchNowButton?.setText(R.string.browse_featured_watch_now_button)
        trailerButton?.apply {
            // A trailer id of zero or below is treated the same as no trailer.
            val trailerVideoId: Long? = item.trailerVideoId?.takeIf { it > 0 }
            if (trailerVideoId == null) {
                visibility = View.GONE
                return
            }
            // If the context is not a HomeActivity the button still shows, but its click does
            // nothing.
            val parentActivity = (itemView.context as? HomeActivity)
            visibility = View.VISIBLE
            onClick { parentActivity?.playTrailer(trailerVideoId, item) }
        }
    }

    /**
     * Collections use the same subtitle and description rules as products, and also hide all live
     * controls.
     */
    private fun bindCollection(item: Collection) {
        duration?.visibility = View.INVISIBLE

        val subtitleText: String = getFormattedCount(item)
        subtitle?.apply {
            text = subtitleText
            visibility = when {
                subtitleText.isBlank() && Device.getType() == Device.Type.TABLET -> View.GONE
                else -> View.VISIBLE
            }
        }
        description?.apply {
            text = item.descriptionPlainText
            visibility = when {
                text.isNullOrBlank() || isTabletOnPortrait -> View.GONE
                else -> View.VISIBLE
            }
        }
        trailerButton?.apply {
            // Any non-null trailerId shows the button; no positive check is made here.
            val trailerId: Long? = item.trailerId
            if (trailerId == null) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                val parentActivity = (itemView.context as? HomeActivity)
                onClick { parentActivity?.playTrailer(trailerId, item) }
            }
        }
        watchNowButton?.apply {
            visibility = View.VISIBLE
            setText(R.string.browse_featured_watch_now_button)
        }

        // Reset explicitly so live controls left visible by an earlier binding of this holder do
        // not carry over to a collection.
        liveBadgeView?.visibility = View.GONE
        scheduleEventButton?.visibility = View.GONE
        detailsButton?.visibility = View.GONE
    }

    /**
     * isContinueWatching comes from bind and makes the subtitle show the parent's name instead of
     * any description.
     */
    private fun bindVideo(item: Video, isContinueWatching: Boolean) {
        subtitle?.apply {
            // Featured cells on phones prefer the short description; otherwise non-live videos
            // show the formatted duration and live ones show the live description only once the
            // stream has ended, else null.
            text = when {
                isContinueWatching -> item.parentName
                isFeatured -> {
                    when {
                        Device.getType() == Device.Type.PHONE && !item.shortDescription.isNullOrBlank() -> {
                            item.shortDescription
                        }
                        !item.isLiveVideo -> item.duration.getFormattedSuffixed()
                        else -> getLiveInfo(item)?.takeIf { it.status == LiveStatus.ENDED }
                            ?.description
                    }
                }
                else -> item.description
            }
            visibility = when {
                // Only featured cells hide an empty subtitle; other rows keep it visible.
                isFeatured && text.isNullOrBlank() -> View.GONE
                else -> View.VISIBLE
            }
        }

        description?.apply {
            text = when {
                isFeatured -> item.shortDescription
                else -> item.description
            }
            // takeIf maps blank text to null, so both null and whitespace-only descriptions are
            // hidden.
            visibility = when (text?.takeIf { it.isNotBlank() }) {
                null -> View.GONE
                else -> when {
                    isTabletOnPortrait -> View.GONE
                    else -> View.VISIBLE
                }
            }
        }
        trailerButton?.visibility = View.GONE

        // setupLiveInfo returns Unit, so the elvis branch runs only when the video has no live
        // info and is treated as on-demand.
        getLiveInfo(item)?.let { liveInfo ->
            setupLiveInfo(liveInfo)
        } ?: apply {
            scheduleEventButton?.visibility = View.GONE
            detailsButton?.visibility = View.GONE
            liveBadgeView?.visibility = View.GONE

            watchNowButton?.apply {
                visibility = View.VISIBLE
                setText(R.string.browse_featured_watch_now_button)
            }

            duration?.apply {
                // Elapsed-time formatting, e.g. 3725 seconds shows as "1:02:05" and 65 seconds as
                // "01:05".
                text = DateUtils.formatElapsedTime(item.duration.seconds)
                visibility = View.VISIBLE
            }

            progressBar?.apply {
                // Called with both the controller and the progress bar as receivers; a returned
                // subscription goes into disposables so clear() stops it.
                PlayStateController.run { syncWithPlayStateFor(item.id) }?.addTo(disposables)
            }
        }
    }

    /**
     * Live events follow the video rules without the duration fallback: featured cells on tablets
     * show only an ended event's description.
     */
    private fun bindLiveEvent(item: LiveEvent) {
        subtitle?.apply {
            text = when {
                isFeatured -> {
                    when {
                        Device.getType() == Device.Type.PHONE && !item.shortDescription.isNullOrBlank() -> {
                            item.shortDescription
                        }
                        else -> getLiveInfo(item)?.takeIf { it.status == LiveStatus.ENDED }
                            ?.description
                    }
                }
                else -> item.description
            }
            visibility = when {
                isFeatured && text.isNullOrBlank() -> View.GONE
                else -> View.VISIBLE
            }
        }
        description?.apply {
            text = when {
                isFeatured -> item.shortDescription
                else -> item.description
            }
            visibility = when (text?.takeIf { it.isNotBlank() }) {
                null -> View.GONE
                else -> when {
                    isTabletOnPortrait -> View.GONE
                    else -> View.VISIBLE
                }
            }
        }
        // Live events never offer a trailer.
        trailerButton?.visibility = View.GONE

        // With no live info, only the subtitle, description and trailer are set here.
        getLiveInfo(item)?.let { liveInfo ->
            setupLiveInfo(liveInfo)
        }
    }

    /**
     * Runs after the type-specific binders; products are excluded, and with no manager the
     * button's visibility is left unchanged.
     */
    private fun setupMyListButton(itemContext: ItemContext<*>) {
        val addToMyList = addToMyList ?: return
        if (itemContext.item is OTTProduct) {
            return
        }

        val item = itemContext.item
        val myListManager = UserController.myListManager
        if (myListManager != null) {
            // The button appears only for logged-in users; otherwise it is hidden and no lookup is
            // made.
            addToMyList.visibility = if (VHXApplication.preferences.isLoggedIn()) View.VISIBLE else View.GONE
            if (addToMyList.visibility != View.VISIBLE) {
                return
            }

            // The membership lookup runs on the io scheduler and updates the button on the main
            // thread.
            myListManager
                .isOnMyList(item)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    // Selected state mirrors whether the item is already on the list.
                    addToMyList.isSelected = it
                }
                .doOnEvent { _, _ ->
                    addToMyList.onClick {
                        // Optimistic toggle: the selection flips before the request runs, and its
                        // error handler flips it back.
                        val update = if (addToMyList.isSelected) {
                            myListManager.removeFromMyList(item)
                        } else {
                            myListManager.addToMyList(item)
                        }
                        addToMyList.isSelected = !addToMyList.isSelected
                        update
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(onError = { addToMyList.isSelected = !addToMyList.isSelected })
                            .addTo(disposables)
                    }
                }
                .subscribeBy(
                    onError = {},
                    onSuccess = {}
                )
                .addTo(disposables)
        }
    }

    /**
     * Non-featured cells only get the live badge; featured cells also choose their buttons by
     * status.
     */
    private fun setupLiveInfo(liveInfo: LiveInfo) {
        duration?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE
        liveBadgeView?.visibility = View.VISIBLE
        liveBadgeView?.state = liveInfo.toLiveBadgeViewState(isFeatured)

        if (!isFeatured) {
            return
        }

        when (liveInfo.status) {
            LiveStatus.STARTED -> {
                watchNowButton?.apply {
                    visibility = View.VISIBLE
                    setText(R.string.browse_featured_watch_live_button)
                }
                scheduleEventButton?.visibility = View.GONE
                detailsButton?.visibility = View.GONE
            }
            LiveStatus.ENDED -> {
                // orEmpty gives an empty label when the badge view is missing.
                val label: String = liveBadgeView?.context?.getString(R.string.video_player_live_event_ended_text).orEmpty()
                // Overrides the badge state set just above, so ended events always show the
                // offline label.
                liveBadgeView?.state = LiveBadgeView.State.Offline(label)
                scheduleEventButton?.visibility = View.GONE
                detailsButton?.visibility = View.GONE
                watchNowButton?.apply {
                    visibility = View.VISIBLE
                    setText(R.string.browse_featured_watch_now_button)
                }
            }
            // A disconnected stream offers only the details button, and no click handler is set on
            // it here.
            LiveStatus.DISCONNECTED -> {
                detailsButton?.visibility = View.VISIBLE
                watchNowButton?.visibility = View.GONE
                scheduleEventButton?.visibility = View.GONE
            }
            else -> {
                // Upcoming event: scheduled ones offer the schedule button, others the details button
                watchNowButton?.visibility = View.GONE
                detailsButton?.visibility = if (liveInfo.scheduleDate != null) View.GONE else View.VISIBLE
                // Both upcoming-event buttons send the same non-full-screen selection.
                detailsButton?.onClick { onItemSelectedAction() }
                scheduleEventButton?.visibility = if (liveInfo.scheduleDate != null) View.VISIBLE else View.GONE
                scheduleEventButton?.onClick { onItemSelectedAction() }
            }
        }
    }

    /**
     * A null context or item clears the cell; see-more cells skip item binding altogether.
     */
    fun bind(itemContext: ItemContext<Item>?) {
        // Matches the view type by ordinal against the adapter's see-more set.
        if (BrowseRowItemsAdapter.RowViewType.seeMoreRowViewTypes.contains(itemViewType.ordinal)) {
            this.itemContext = itemContext
            // An empty URL leaves only the themed placeholder showing.
            thumb?.loadImage("", ThemeManager.getPlaceholderDrawable(itemView.context), true)
            subtitle?.apply {
                setText(R.string.browse_row_see_more_text)
                visibility = View.VISIBLE
            }
            return
        }

        val item = itemContext?.item
        // Either null leads to clear(); itemContext is still assigned at the end, so it stays
        // null.
        if (itemContext == null || item == null) {
            clear()
        } else {
            title?.text = item.title
            lock?.apply {
                visibility = when {
                    itemContext.isLocked -> View.VISIBLE
                    else -> View.GONE
                }
            }
            when {
                // Featured cells prefer the full-takeover image and fall back to the list
                // thumbnail with the takeover hidden.
                isFeatured && item.fullTakeoverThumbnail != null -> {
                    fullTakeover?.apply {
                        loadImage(item.fullTakeoverThumbnail, R.drawable.black_placeholder, true)
                        visibility = View.VISIBLE
                    }
                }
                isFeatured -> {
                    thumb?.loadImage(item.listThumbnailOrBlank, R.drawable.black_placeholder, true)
                    fullTakeover?.apply {
                        visibility = View.GONE
                    }
                }
                itemViewType.thumbnailType == ThumbnailType.SQUARE -> {
                    thumb?.loadImage(item.squareThumbnailOrBlank, crossFade = true)
                }
                itemViewType.thumbnailType == ThumbnailType.VERTICAL -> {
                    thumb?.loadImage(item.verticalThumbnailOrBlank, crossFade = true)
                }
                else -> {
                    thumb?.loadImage(item.listThumbnailOrBlank, crossFade = true)
                }
            }
            // Items of any other type get only the title, lock and thumbnail set above.
            when (item) {
                is Collection -> {
                    bindCollection(item)
                }
                is OTTProduct -> {
                    bindProduct(item)
                }
                is Video -> {
                    // A parent id of -1 marks the continue watching row
                    bindVideo(item, itemContext.parent?.id == -1L)
                }
                is LiveEvent -> {
                    bindLiveEvent(item)
                }
            }

            // Must run after the type-specific binders so the trailer check below sees the final
            // my-list visibility.
            setupMyListButton(itemContext)

            // On phones the trailer button is only shown when the my list button is hidden
            trailerButton?.apply {
                // Only a trailer button already made visible by a binder is reconsidered, and
                // tablets keep both buttons.
                if (visibility == View.VISIBLE && !Device.isTablet()) {
                    visibility = if (addToMyList?.visibility == View.VISIBLE) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                }

            }
        }

        // The see-more path stores its context earlier and returns before reaching this line.
        this.itemContext = itemContext
    }

    /**
     * Resets every view this holder may have shown so a reused holder starts blank.
     */
    override fun clear() {
        itemContext = null
        thumb?.loadImage("")
        title?.text = ""
        lock?.visibility = View.GONE
        subtitle?.visibility = View.INVISIBLE
        liveBadgeView?.visibility = View.GONE
        duration?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE
        detailsButton?.visibility = View.GONE
        watchNowButton?.visibility = View.GONE
        trailerButton?.visibility = View.GONE
        addToMyList?.apply {
            visibility = View.GONE
            isSelected = false
        }
        scheduleEventButton?.visibility = View.GONE

        // clear() disposes all subscriptions but leaves the composite usable for the next bind,
        // unlike dispose().
        disposables.clear()
    }
}
