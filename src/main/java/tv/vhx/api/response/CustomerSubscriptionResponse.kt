/*
 * Checks the customer's embedded products against Branded.productId to report subscription status
 * and that product's platform.
 */
package tv.vhx.api.response

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel
import tv.vhx.util.Branded

data class CustomerSubscriptionResponse (
    @SerializedName("_embedded") private val embedded: Embedded?
) : JSONModel() {
    data class Embedded(
        @SerializedName("products") val products: List<LegacyProduct>
    )
    data class LegacyProduct(val id: Long?, val platform: String?)

    /**
     * False when the embedded object or product list is missing, or when no product id matches.
     */
    fun isSubscribed(): Boolean {
        return embedded?.products?.any {
            it.id != null && it.id == Branded.productId
        } ?: false
    }

    /**
     * Returns the platform of the first matching product, or null if none matches.
     */
    fun getPlatform(): String? = embedded?.products
        ?.firstOrNull { it.id == Branded.productId }
        ?.platform
}
