package tv.vhx.controllers

import android.widget.ProgressBar

import androidx.core.view.isVisible

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ResultsPage

object PlayStateController {

    private const val MAX_PLAY_STATES_PER_REQUEST = 50

    private val playStateStorage: VimeoOTTLocalStorage.PlayStateStorage by lazy {
        VimeoOTTLocalStorage.createPlayStateStorage()
    }

    fun Single<ResultsPage>.updateResultsPlayStates(): Single<ResultsPage> {
        return flatMap(::resultsPlayStateUpdate)
    }

    fun Single<ItemListPage<Item>>.updatePlayStates(): Single<ItemListPage<Item>> {
        return flatMap(::itemListPagePlayStateUpdate)
    }

    /**
     * The JVM name keeps this from clashing with the other updatePlayStates overloads, which erase
     * to the same Single parameter type.
     */
    @JvmName("updatePlayStatesResultsPage")
    fun Single<ResultsPage>.updatePlayStates(): Single<ResultsPage> {
        return flatMap(::resultsPagePlayStateUpdate)
    }

    @JvmName("updatePlayStatesCollectionItemsPage")
    fun Single<CollectionItemsPage>.updatePlayStates(): Single<CollectionItemsPage> {
        return flatMap(::collectionItemsPagePlayStateUpdate)
    }

    /**
     * Shows the bar and returns the subscription, which the caller must dispose when the view is
     * recycled or it keeps updating a stale bar.
     */
    fun ProgressBar.syncWithPlayStateFor(videoId: Long): Disposable {
        isVisible = true

        // If the ProgressBar is currently set to a different videoId,
        // set the current progress to 0 to avoid visual glitches caused by
        // recycling in RecyclerView.
        if (tag != videoId) {
            progress = 0
        }

        // An error is turned into a fallback percentage so the stream delivers a value instead of
        // failing.
        return playStateStorage.playStateObservableForVideo(videoId)
                .map {
                    it.percentageViewed()
                }.onErrorReturn {
                    it.percentageViewedOnError()
                }.observeOn(
                        AndroidSchedulers.mainThread()
                ).subscribe { percentageViewed ->
                    tag = videoId
                    progress = percentageViewed
                }
    }

    private fun resultsPlayStateUpdate(page: ResultsPage): Single<ResultsPage> = resultsPagePlayStateUpdate(page)

    private fun itemListPagePlayStateUpdate(page: ItemListPage<Item>): Single<ItemListPage<Item>> = pagePlayStateUpdate(page)

    private fun resultsPagePlayStateUpdate(page: ResultsPage): Single<ResultsPage> = pagePlayStateUpdate(page)

    private fun collectionItemsPagePlayStateUpdate(page: CollectionItemsPage): Single<CollectionItemsPage> =
        pagePlayStateUpdate(page)

    /**
     * Reads the signed-in user's play states of the page's videos, MAX_PLAY_STATES_PER_REQUEST
     * ids a request, into the storage the progress bars follow. The page goes on unchanged, also
     * when signed out or when a request fails.
     */
    private fun <P : ItemListPage<Item>> pagePlayStateUpdate(page: P): Single<P> {
        val videoIds = page.items.filterIsInstance<OttVideo>().map { it.id }.distinct()
        val requests = UserController.withUserApiClient {
            videoIds.chunked(MAX_PLAY_STATES_PER_REQUEST).map { playStates(it).toObservable() }
        } ?: return Single.just(page)
        return Observable.concat(requests)
            .doOnNext { playStates -> playStates.forEach(playStateStorage::save) }
            .ignoreElements()
            .onErrorComplete()
            .toSingleDefault(page)
    }

    /** A bar whose play state cannot be read shows nothing watched. */
    private fun Throwable.percentageViewedOnError(): Int = 0
}
