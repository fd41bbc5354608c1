/*
 * Checks, adds and removes items on the signed-in user's my list by passing each item's id to the
 * user API client, returning its Single or Completable for the caller to subscribe to.
 */
package tv.vhx.lists.mylist

import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient

/** The signed-in user's my list, kept by the API. */
class MyListManager(private val client: VimeoOTTApiClient.UserApiClient) {
    fun isOnMyList(item: Item): Single<Boolean> = client.isOnMyList(item.id)

    fun addToMyList(item: Item): Completable = client.addToMyList(item.id)

    fun removeFromMyList(item: Item): Completable = client.removeFromMyList(item.id)
}
