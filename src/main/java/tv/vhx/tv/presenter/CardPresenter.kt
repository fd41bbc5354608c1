/*
 * Binds leanback cards for three kinds of row entries. An item card shows its title and a count or
 * duration line, a View All card names its parent, and a placeholder card is blank. One shared
 * instance serves all rows, and every card gets the same 16:9 image size and the theme's
 * placeholder image.
 */
package tv.vhx.tv.presenter

import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.getFormattedCount
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.getFormattedSuffixed
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.theme.ThemeManager
import com.valrebex.player.ott.models.Item as OttItem

/** The cards of the TV rows: an item, a View All card leading to the row's collection, or a placeholder while loading. */
class CardPresenter private constructor() : Presenter() {

    /**
     * Rows hold these wrappers rather than raw items, so an item's own card can be told apart from
     * a View All entry for the same item.
     */
    sealed class CardItem {
        data class Item(val item: OttItem) : CardItem()
        sealed class ViewAll : CardItem() {
            data class Parent(val item: OttItem) : ViewAll()
        }
        object Placeholder : CardItem()
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val card = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            val width = resources.getDimensionPixelSize(R.dimen.tv_card_width)
            // Height is width × 9 / 16 in whole pixels, so a width of 320 gives 180.
            setMainImageDimensions(width, width * 9 / 16)
        }
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val card = viewHolder.view as ImageCardView
        // Only item cards pass a thumbnail. View All and placeholder cards pass null along with
        // the theme placeholder drawable.
        card.mainImageView.loadImage((item as? CardItem.Item)?.item?.listThumbnailOrBlank, ThemeManager.getPlaceholderDrawable(card.context), true)
        when (item) {
            is CardItem.Item -> {
                card.titleText = item.item.title
                // Collections show their item count and videos their duration; any other item gets
                // null.
                card.contentText = (item.item as? Collection)?.let(::getFormattedCount) ?: (item.item as? Video)?.duration?.getFormattedSuffixed()
            }
            is CardItem.ViewAll.Parent -> {
                card.titleText = card.context.getString(R.string.tv_view_all)
                card.contentText = item.item.title
            }
            else -> {
                card.titleText = null
                card.contentText = null
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit

    companion object {
        private val instance = CardPresenter()

        fun getInstance() = instance
    }
}
