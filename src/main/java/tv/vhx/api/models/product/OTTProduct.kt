package tv.vhx.api.models.product

import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.item.CatalogItem
import tv.vhx.api.models.item.Thumbnail

/** A product sold on its own (rent or buy), holding collections or videos. */
class OTTProduct(
    override val id: Long = 0,
    override val title: String? = null,
    override val description: String? = null,
    override val thumbnail: Thumbnail? = null,
    val trailerVideoId: Long? = null,
    val itemsCount: Int = 0,
) : JSONModel(), CatalogItem
