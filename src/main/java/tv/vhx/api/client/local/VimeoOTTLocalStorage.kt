package tv.vhx.api.client.local

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import tv.vhx.api.models.video.playstate.PlayState
import java.util.concurrent.ConcurrentHashMap

/** What the app keeps on the device between API calls: the play states seen in this run. */
object VimeoOTTLocalStorage {
    /**
     * Only the latest state per video is kept, and only in memory, so it is gone when the process
     * ends.
     */
    private val playStates = ConcurrentHashMap<Long, PlayState>()
    /**
     * Serialized so that save may be called from several threads without overlapping onNext calls.
     */
    private val playStateUpdates = PublishSubject.create<PlayState>().toSerialized()

    fun createPlayStateStorage() = PlayStateStorage()

    /** A handle on the play states; every handle sees the same states and updates. */
    class PlayStateStorage internal constructor() {
        /** The video's stored state, if any, then each state saved for it later. */
        fun playStateObservableForVideo(videoId: Long): Observable<PlayState> =
            playStateUpdates.filter { it.videoId == videoId }
                .mergeWith(Observable.defer { Observable.fromIterable(listOfNotNull(playStates[videoId])) })

        fun save(playState: PlayState) {
            // The state is stored before it is emitted, so a handle that subscribes after the
            // emission still reads it from the map.
            playStates[playState.videoId] = playState
            playStateUpdates.onNext(playState)
        }
    }
}
