package tv.vhx.tvod

import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient

/** What the signed-in user bought (rented or purchased products). */
class PurchasesManager(private val client: VimeoOTTApiClient.UserApiClient) {
    /** The products and every collection, video and extra they hold. */
    fun purchasedItemIds(): Single<Set<Long>> = client.purchasedItemIds()
}
