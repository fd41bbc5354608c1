/*
 * Adds read-only properties on any Item that reach into CatalogItem's description and thumbnails.
 * Items that are not CatalogItems get null or a blank string. It also adds a lock check that asks
 * AccessController.
 */
package tv.vhx.api.models.item

import com.valrebex.player.ott.models.Item
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.toHtml
import tv.vhx.ui.item.ItemContext

/**
 * Converts the HTML description with toHtml, flattens it to text and trims it. The result is null
 * for items that are not CatalogItems.
 */
val Item.descriptionPlainText: String?
    get() = (this as? CatalogItem)?.description?.toHtml()?.toString()?.trim()

val Item.fullTakeoverThumbnail: String?
    get() = (this as? CatalogItem)?.thumbnail?.fullTakeover

val Item.listThumbnailOrBlank: String
    get() = (this as? CatalogItem)?.thumbnail?.list.orEmpty()

val Item.squareThumbnailOrBlank: String
    get() = (this as? CatalogItem)?.thumbnail?.square.orEmpty()

val Item.verticalThumbnailOrBlank: String
    get() = (this as? CatalogItem)?.thumbnail?.vertical.orEmpty()

/** Locked while the signed-in customer (if any) may not play the item. */
val ItemContext<*>.isLocked: Boolean
    get() = AccessController.checkPlayback(this) is AccessResult.AccessDenied
