/*
 * Formats a product's item count as a plural label, or an empty string for zero or fewer items.
 */
package tv.vhx.ui.label

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.product.OTTProduct

fun getFormattedCount(product: OTTProduct): String =
    product.itemsCount.takeIf { it > 0 }?.let { VHXApplication.res.getQuantityString(R.plurals.collection_count_items, it, it) }.orEmpty()
