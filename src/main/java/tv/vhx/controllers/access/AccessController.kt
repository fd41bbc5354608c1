package tv.vhx.controllers.access

import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.video.Video
import tv.vhx.api.response.CustomerSubscriptionResponse
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.AccessResult.AccessDenied
import tv.vhx.controllers.access.AccessResult.AccessDenied.Reason
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

/**
 * Decides what the signed-in customer may play or download: everything on a free site, free
 * videos for anyone, the rest with the site's subscription or a purchase holding the item (or the
 * item it was reached through). Checks answer at once from what refresh() last read.
 */
object AccessController {
    /**
     * Tied to the user they were read for, so another user's entitlements are never applied.
     */
    private class Entitlements(val userId: String, val subscription: CustomerSubscriptionResponse, val purchasedItemIds: Set<Long>)

    /**
     * Volatile because refresh writes it from the subscription's thread while checks read it on
     * the UI thread.
     */
    @Volatile
    private var entitlements: Entitlements? = null

    /** Reads the customer's subscription and purchases; run at start, after sign-in and after a purchase. */
    fun refresh(): Completable {
        val userId = UserController.getAuthenticatedUserId()
        val subscription = UserController.withUserApiClient { subscription() }
        val purchases = UserController.withPurchasesManager { purchasedItemIds() }
        // With no signed-in user or no client, subscribing clears the entitlements, so checks deny
        // paid items.
        if (userId == null || subscription == null || purchases == null) return Completable.fromAction { entitlements = null }
        // Both reads must succeed; if either fails, the previous entitlements stay.
        return Single.zip(subscription, purchases) { s, p -> Entitlements(userId, s, p) }
            .doOnSuccess { entitlements = it }
            .ignoreElement()
    }

    /**
     * A free video is granted even with nobody signed in.
     */
    fun checkPlayback(itemContext: ItemContext<*>): AccessResult =
        if ((itemContext.item as? Video)?.isFree == true) AccessResult.Granted else checkEntitled(itemContext)

    /** Extras are never free, not even those of a free video. */
    fun checkDownload(itemContext: ItemContext<ExtraFile>): AccessResult = checkEntitled(itemContext)

    private fun checkEntitled(itemContext: ItemContext<*>): AccessResult {
        // On a free site the sign-in check never runs.
        if (Branded.isFree) return AccessResult.Granted
        val userId = UserController.getAuthenticatedUserId() ?: return AccessDenied(Reason.SIGN_IN_REQUIRED)
        // Entitlements read for another user count as none.
        val current = entitlements?.takeIf { it.userId == userId }
        return when {
            current == null -> AccessDenied(Reason.SUBSCRIPTION_REQUIRED)
            current.subscription.isSubscribed() -> AccessResult.Granted
            itemContext.item.id in current.purchasedItemIds -> AccessResult.Granted
            // A purchase of the parent covers the item, such as an episode of a bought season; a
            // null parent never matches.
            itemContext.parent?.id in current.purchasedItemIds -> AccessResult.Granted
            else -> AccessDenied(Reason.SUBSCRIPTION_REQUIRED)
        }
    }
}
