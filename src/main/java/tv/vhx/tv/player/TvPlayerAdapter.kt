/*
 * Adapts the video renderer to leanback's PlayerAdapter. startPlayback fetches a video and its
 * files from the site API and builds a PlaybackInfo. It then loads that into the renderer, or for
 * a live video waits on a live stream manager. Renderer and ad events registered in init are
 * forwarded to the single Callback set through setCallback. Previous and next are not handled here
 * but are passed to that callback, and stopPlayback, which every startPlayback calls first, resets
 * the pending load, the live watcher and the renderer.
 */
package tv.vhx.tv.player

import androidx.leanback.media.PlayerAdapter
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoVideoPlayerAdListener
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.ott.live.OttLiveStreamManager
import com.valrebex.player.ott.live.OttLiveStreamManager.LiveEvent
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideoInfo
import com.valrebex.player.renderer.VideoRenderer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.interactors.brand.BrandInteractor

/** The leanback player adapter over the video renderer; its events go to its [Callback]. */
class TvPlayerAdapter(val infoProvider: InfoProvider, private val renderer: VideoRenderer = VideoRenderer()) : PlayerAdapter() {

    /**
     * Kept public so the controls can ask whether previous and next exist; the adapter never calls
     * it itself.
     */
    interface InfoProvider {
        fun hasPreviousMedia(): Boolean
        fun hasNextMedia(): Boolean
    }

    interface Callback {
        fun onPlayStateChanged(adapter: PlayerAdapter?)
        fun onCurrentPositionChanged(adapter: PlayerAdapter?)
        fun onBufferedPositionChanged(adapter: PlayerAdapter?)
        fun onDurationChanged(adapter: PlayerAdapter?)
        fun onPlayCompleted(adapter: PlayerAdapter?)
        fun onPreparedStateChanged(adapter: PlayerAdapter?)
        fun onBufferingStateChanged(adapter: PlayerAdapter?, start: Boolean)
        fun onMetadataChanged(adapter: PlayerAdapter?)
        fun onAdStarted(playerAdapter: TvPlayerAdapter)
        fun onAdFinished(playerAdapter: TvPlayerAdapter)
        fun onSubtitlesAvailable(playerAdapter: TvPlayerAdapter)
        fun onShouldShowLiveNotStartedMessage(playerAdapter: TvPlayerAdapter, show: Boolean)
        fun onGoToPreviousMediaPressed(playerAdapter: TvPlayerAdapter)
        fun onGoToNextMediaPressed(playerAdapter: TvPlayerAdapter)
        fun onError(exception: Exception)
    }

    /**
     * This is null until setCallback runs. Every forward uses ?., so events that arrive earlier
     * are dropped.
     */
    private var callback: Callback? = null
    /**
     * Set when the renderer reports a loaded video and cleared by stopPlayback; isPrepared reports
     * it.
     */
    private var prepared = false
    private var loading: Disposable? = null
    private var liveStreamManager: OttLiveStreamManager? = null

    val playbackInfo: PlaybackInfo? get() = renderer.playbackInfo
    val textTracks: List<TextTrack>? get() = renderer.playbackInfo?.textTracks
    val isDisplayingAd: Boolean get() = renderer.isDisplayingAd

    init {
        renderer.analyticsListener = AnalyticsClient.vimeoAnalyticsListener
        renderer.listeners += object : VimeoVideoPlayerListener {
            override fun onLoadingVideo() = Unit
            override fun onVideoLoaded() {
                // Leanback reads prepared state, duration and metadata from the adapter, so all
                // three are announced once loading completes.
                prepared = true
                callback?.onPreparedStateChanged(this@TvPlayerAdapter)
                callback?.onDurationChanged(this@TvPlayerAdapter)
                callback?.onMetadataChanged(this@TvPlayerAdapter)
            }
            override fun onVideoPlayerStartedBuffering() { callback?.onBufferingStateChanged(this@TvPlayerAdapter, true) }
            override fun onVideoPlayerFinishedBuffering(bufferedPosition: Long) { callback?.onBufferingStateChanged(this@TvPlayerAdapter, false) }
            override fun onVideoPlayerStarted() { callback?.onPlayStateChanged(this@TvPlayerAdapter) }
            override fun onVideoPlayerPaused() { callback?.onPlayStateChanged(this@TvPlayerAdapter) }
            override fun onVideoPlayerResumed() { callback?.onPlayStateChanged(this@TvPlayerAdapter) }
            override fun onVideoPlayerFinished() {
                callback?.onPlayStateChanged(this@TvPlayerAdapter)
                callback?.onPlayCompleted(this@TvPlayerAdapter)
            }
            // A null exception is replaced, so Callback.onError always receives a non-null value.
            override fun onVideoPlayerError(exception: Exception?) { callback?.onError(exception ?: IllegalStateException("playback failed")) }
            override fun onVideoPlayerProgress(currentTimecode: Long) { callback?.onCurrentPositionChanged(this@TvPlayerAdapter) }
            override fun onVideoPlayerSeeked(newTimecode: Long) { callback?.onCurrentPositionChanged(this@TvPlayerAdapter) }
            override fun onCastStateChanged(isCasting: Boolean) = Unit
            override fun onSubtitleTrackChanged(currentSubtitleTrackId: String?) = Unit
            override fun onTracksLoaded() { callback?.onSubtitlesAvailable(this@TvPlayerAdapter) }
            override fun onFullscreenStateChanged(isFullscreen: Boolean) = Unit
        }
        renderer.adListeners += object : VimeoVideoPlayerAdListener {
            override fun onVideoPlayerAdStarted() { callback?.onAdStarted(this@TvPlayerAdapter) }
            override fun onVideoPlayerAdFinished() { callback?.onAdFinished(this@TvPlayerAdapter) }
            // An ad error or a skipped ad ends the ad the same way as a finished one.
            override fun onVideoPlayerAdError(exception: Exception?) { callback?.onAdFinished(this@TvPlayerAdapter) }
            override fun onVideoPlayerAdSkipped() { callback?.onAdFinished(this@TvPlayerAdapter) }
            override fun onVideoPlayerAdTapped() = Unit
            override fun onVideoPlayerAdClicked() = Unit
        }
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /**
     * A null id, or one not among the loaded tracks, matches nothing, so the renderer is given
     * null.
     */
    fun setSelectedTextTrackId(id: String?) = renderer.setTextTrack(textTracks?.firstOrNull { it.id == id })

    fun setPlaybackSpeed(speed: Float) = renderer.setPlaybackSpeed(speed)

    /** Loads the video's stream and details from the API, then plays it from its play state's position. */
    fun startPlayback(info: OttVideoInfo, block: (PlaybackInfo.Builder.() -> Unit)?) {
        // Stopping first disposes any earlier load and live watcher, so a late response cannot
        // load the previous video.
        stopPlayback()
        // The saved play state is in seconds and is converted to milliseconds; 90 s starts at
        // 90000 ms, and no play state starts at 0. block runs after the built-in settings, so it
        // can override them.
        loading = BrandInteractor.siteApiClient.video(info.id).withFiles().map { (video, files) ->
            PlaybackInfo.Builder(OttStreamProvider(info.id), files.adTagUrl)
                .setVideoTitle(video.title.orEmpty())
                .setVideoDescription(video.shortDescription.orEmpty())
                .setVideoDuration(files.duration)
                .setIsLive(video.isLiveVideo)
                .setSubtitles(files.textTracks)
                .apply { block?.invoke(this) }
                .build()
                .copy(initialTime = TimeUnit.SECONDS.toMillis(info.playState?.positionInSec ?: 0))
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({ playbackInfo ->
            renderer.analyticsData = mapOf("video_id" to info.id)
            // Results arrive on the main thread. Live videos wait for their event, and others load
            // at once.
            if (playbackInfo.isLive) watchLiveStatus(playbackInfo) else renderer.load(playbackInfo)
        }, { error -> callback?.onError(error as? Exception ?: Exception(error)) })
    }

    /** A live video plays once its event has started; until then the "not started" message shows. */
    private fun watchLiveStatus(playbackInfo: PlaybackInfo) {
        // Each live event updates the not-started message. Ready loads the video only while the
        // renderer has none, so a repeated Ready does not reload it. Ended stops the renderer.
        liveStreamManager = OttLiveStreamManager(playbackInfo.videoId) { event ->
            val notStarted = event == LiveEvent.NotStarted
            callback?.onShouldShowLiveNotStartedMessage(this, notStarted)
            if (event == LiveEvent.Ready && renderer.playbackInfo == null) renderer.load(playbackInfo)
            if (event == LiveEvent.Ended) renderer.stop()
        }.also { it.start() }
    }

    fun stopPlayback() {
        loading?.dispose()
        liveStreamManager?.stop()
        renderer.stop()
        // prepared is reset and announced so the controls drop the old video's prepared state.
        prepared = false
        callback?.onPreparedStateChanged(this)
    }

    /** After the end, Play starts the video again from 0. */
    override fun play() {
        // This applies only when stopped at or past a known positive duration. With duration 60000
        // and position 60000 it seeks to 0 first; with duration 0 it just plays.
        if (!renderer.isPlaying && duration > 0 && currentPosition >= duration) seekTo(0)
        renderer.play()
    }

    override fun pause() = renderer.pause()

    override fun isPlaying() = renderer.isPlaying

    override fun isPrepared() = prepared

    /**
     * Leanback expects milliseconds, so the renderer's duration is read through millis.
     */
    override fun getDuration() = renderer.duration.millis

    override fun getCurrentPosition() = renderer.currentPosition

    override fun seekTo(positionInMs: Long) = renderer.seekTo(positionInMs)

    /**
     * Rewind clamps at 0, so from 4000 ms it seeks to 0 rather than -6000.
     */
    override fun rewind() = seekTo((currentPosition - SKIP_MS).coerceAtLeast(0))

    override fun fastForward() = seekTo(currentPosition + SKIP_MS)

    /**
     * Leanback's previous and next go to the callback, since the adapter keeps no list of its own.
     */
    override fun previous() {
        callback?.onGoToPreviousMediaPressed(this)
    }

    override fun next() {
        callback?.onGoToNextMediaPressed(this)
    }

    private companion object {
        const val SKIP_MS = 10_000L
    }
}
