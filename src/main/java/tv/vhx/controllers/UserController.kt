/*
 * Gives access to the signed-in user's API client and to the managers built on it, each yielding
 * null when no user id is stored. The client is requested anew from the site client on every read,
 * and each manager property builds a new manager on every read. The with helpers run a block only
 * when the instance exists.
 */
package tv.vhx.controllers

import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tvod.PurchasesManager
import tv.vhx.watching.ResumeManager

object UserController {

    //region Authentication

    fun isAuthenticated() = VHXApplication.preferences.isLoggedIn

    /**
     * The client and all managers depend on this id being present, not on the logged-in flag.
     */
    fun getAuthenticatedUserId(): String? = VHXApplication.preferences.userId

    private val userApiClient: VimeoOTTApiClient.UserApiClient?
        get() = getAuthenticatedUserId()?.let { BrandInteractor.siteApiClient.user(it) }

    /**
     * Returns null without running the block when no user id is stored; play state updates rely on
     * this to skip their requests.
     */
    fun <T> withUserApiClient(block: VimeoOTTApiClient.UserApiClient.() -> T): T? = with(userApiClient, block)

    //endregion

    //region MyList

    val myListManager: MyListManager?
        get() = withUserApiClient { myListManagerFrom(this) }

    fun <T> withMyListManager(block: MyListManager.() -> T): T? = with(myListManager, block)

    private fun myListManagerFrom(client: VimeoOTTApiClient.UserApiClient) = MyListManager(client)

    //endregion

    //region Resume

    val resumeManager: ResumeManager?
        get() = withUserApiClient { resumeManagerFrom(this) }

    fun <T> withResumeManager(block: ResumeManager.() -> T): T? = with(resumeManager, block)

    private fun resumeManagerFrom(client: VimeoOTTApiClient.UserApiClient) = ResumeManager(client)

    //endregion

    //region Purchases

    val purchasesManager: PurchasesManager?
        get() = withUserApiClient { purchasesManagerFrom(this) }

    fun <T> withPurchasesManager(block: PurchasesManager.() -> T): T? = with(purchasesManager, block)

    private fun purchasesManagerFrom(client: VimeoOTTApiClient.UserApiClient) = PurchasesManager(client)

    //endregion

    // Runs the block on the instance, or returns null when there is no instance.
    fun <X, T> with(instance: X?, block: X.() -> T): T? = if (instance != null) instance.block() else null
}
