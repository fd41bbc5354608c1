/*
 * Polls the live-status endpoint for one video. start posts the first request; each answer is
 * compared with the last one and, when it differs, mapped to a LiveEvent. The next poll is
 * scheduled ten seconds later until the status is ENDED. stop cancels both the queued poll and the
 * request in flight. Results are observed on the main thread, so the handler and the status field
 * are touched only there.
 */
package com.valrebex.player.ott.live

import android.os.Handler
import android.os.Looper
import com.valrebex.player.ott.models.video.LiveStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.net.HttpURLConnection
import retrofit2.HttpException
import tv.vhx.interactors.brand.BrandInteractor

/** Polls a live video's status; reports each change as a LiveEvent on the main thread. */
class OttLiveStreamManager(private val videoId: Long, private val onEvent: (LiveEvent) -> Unit) {

    sealed class LiveEvent {
        object Ready : LiveEvent()
        object Disconnected : LiveEvent()
        object NotStarted : LiveEvent()
        object Ended : LiveEvent()
        object NoFileFound : LiveEvent()
        class PlaybackError(val liveStatus: LiveStatus) : LiveEvent()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var request: Disposable? = null
    /**
     * The last status received; it is null before the first answer.
     */
    private var status: LiveStatus? = null

    /**
     * The disposable is kept so that stop can cancel this request.
     */
    private val poll = Runnable {
        request = BrandInteractor.siteApiClient.video(videoId).liveStatus()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onStatus, ::onError)
    }

    /**
     * Posting, rather than running the poll directly, starts the first request from the main
     * looper.
     */
    fun start() = handler.post(poll)

    fun stop() {
        handler.removeCallbacks(poll)
        // Without this, a request already in flight could still reach onStatus and post a new poll
        // after stop.
        request?.dispose()
    }

    private fun onStatus(status: LiveStatus) {
        // Only changes are reported. The first answer is always reported because status starts
        // null.
        if (status != this.status) {
            this.status = status
            onEvent(
                when (status) {
                    LiveStatus.STARTED -> LiveEvent.Ready
                    LiveStatus.DISCONNECTED -> LiveEvent.Disconnected
                    LiveStatus.PENDING -> LiveEvent.NotStarted
                    LiveStatus.ENDED -> LiveEvent.Ended
                }
            )
        }
        // Polling continues while the status repeats; ENDED stops it, because nothing is posted
        // again.
        if (status != LiveStatus.ENDED) handler.postDelayed(poll, POLL_INTERVAL_MS)
    }

    private fun onError(error: Throwable) {
        // A 404 reports NoFileFound and ends polling, because no new poll is posted.
        if ((error as? HttpException)?.code() == HttpURLConnection.HTTP_NOT_FOUND) return onEvent(LiveEvent.NoFileFound)
        // Other errors report PlaybackError with the last known status, but only after one has
        // arrived. With no status yet, the error is silent.
        status?.let { onEvent(LiveEvent.PlaybackError(it)) }
        // The retry uses the same interval as a normal poll.
        handler.postDelayed(poll, POLL_INTERVAL_MS)
    }

    companion object {
        const val POLL_INTERVAL_MS = 10_000L
    }
}
