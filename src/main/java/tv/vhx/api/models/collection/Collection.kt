package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.item.CatalogItem
import tv.vhx.api.models.item.Thumbnail

/** A collection of items: a series of seasons, a season of episodes, a movie, a category ... */
class Collection(
    override val id: Long = 0,
    override val title: String? = null,
    override val description: String? = null,
    override val thumbnail: Thumbnail? = null,
    val type: CollectionType = CollectionType.CATEGORY,
    val trailerId: Long? = null,
    val itemsCount: Int = 0,
    val thumbnailType: ThumbnailType = ThumbnailType.DEFAULT,
) : JSONModel(), CatalogItem

/**
 * The SerializedName values are the strings the API sends for each type.
 */
enum class CollectionType {
    @SerializedName("series") SERIES,
    @SerializedName("season") SEASON,
    @SerializedName("movie") MOVIE,
    @SerializedName("playlist") PLAYLIST,
    @SerializedName("category") CATEGORY,
}

/** Shape of a row's thumbnails: the cell width as a share of the row width, and width / height. */
enum class ThumbnailType(val cellWidthModifier: Float, val aspectRatio: Float) {
    /**
     * 0.5 gives two cells per row width: on a 1080 px screen a cell is 540 px wide and about 304
     * px high.
     */
    @SerializedName("default") DEFAULT(0.5f, 16f / 9f),
    @SerializedName("square") SQUARE(0.35f, 1f),
    @SerializedName("vertical") VERTICAL(0.3f, 2f / 3f),
}

/** "3 seasons", "8 episodes", "12 items" after the collection's type; blank for an empty one. */
fun getFormattedCount(collection: Collection): String {
    // A zero or negative count returns blank before any plural lookup.
    val count = collection.itemsCount.takeIf { it > 0 } ?: return ""
    val plural = when (collection.type) {
        CollectionType.SERIES -> R.plurals.collection_count_seasons
        CollectionType.SEASON -> R.plurals.collection_count_episodes
        else -> R.plurals.collection_count_items
    }
    // The count is passed twice: once to choose the plural form and once as the format argument.
    return VHXApplication.res.getQuantityString(plural, count, count)
}
