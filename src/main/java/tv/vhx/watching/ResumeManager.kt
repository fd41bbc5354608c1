package tv.vhx.watching

import io.reactivex.Completable
import io.reactivex.Maybe
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.video.playstate.PlayState

/** Where the signed-in user stopped each video: saved to the API and to the local play states. */
class ResumeManager(private val client: VimeoOTTApiClient.UserApiClient) {
    private val playStateStorage = VimeoOTTLocalStorage.createPlayStateStorage()

    /** The stored state (with duration) also reaches the progress bars following the video. */
    fun savePlayState(playState: PlayState): Completable =
        client.savePlayState(playState).doOnSuccess(playStateStorage::save).ignoreElement()

    /** Empty when the video was never played. */
    fun playState(videoId: Long): Maybe<PlayState> =
        client.playStates(listOf(videoId)).flatMapMaybe { Maybe.fromCallable { it.firstOrNull() } }
}
