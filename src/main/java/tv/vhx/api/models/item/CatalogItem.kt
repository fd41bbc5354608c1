package tv.vhx.api.models.item

import com.valrebex.player.ott.models.Item

/** An item the browse screens show: with a description (HTML) and thumbnails. */
interface CatalogItem : Item {
    /**
     * The description is HTML; descriptionPlainText renders it to text.
     */
    val description: String?
    val thumbnail: Thumbnail?
}

/** Image URLs of an item in each shape; fullTakeover only for items featured full width. */
data class Thumbnail(
    val list: String? = null,
    val square: String? = null,
    val vertical: String? = null,
    val fullTakeover: String? = null,
)
