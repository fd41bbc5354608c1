/*
 * Pairs an item with the container it was opened from, so later screens can tell which collection,
 * product or video led to it.
 */
package tv.vhx.ui.item

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection as CollectionItem
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video as VideoItem

/** An item with the collection, product or video it was reached through. */
data class ItemContext<out T : Item>(val item: T, val parent: ContextParent? = null)

sealed class ContextParent {
    abstract val id: Long

    data class Collection(override val id: Long) : ContextParent()
    data class Product(override val id: Long) : ContextParent()
    data class Video(override val id: Long) : ContextParent()

    companion object {
        /**
         * Only collections, products and videos map to a parent; any other item, or null, gives no
         * parent.
         */
        fun from(item: Item?): ContextParent? = when (item) {
            is CollectionItem -> Collection(item.id)
            is OTTProduct -> Product(item.id)
            is VideoItem -> Video(item.id)
            else -> null
        }
    }
}
