/*
 * Routes each playback command to the local VideoRenderer, or to the application's cast manager
 * while it reports a connected session. The private cast property is non-null only in that second
 * case, so commands read "cast?.x() ?: renderer.x()". A cast listener registered in init moves the
 * current PlaybackInfo between the two when a session starts or ends. It also forwards cast
 * playback events to the renderer's listeners. playbackInfo must be set before startPlayback, and
 * release is the only place the listener is unregistered.
 */
package tv.vhx.video.player

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.mediarouter.app.MediaRouteButton
import com.valrebex.player.chromecast.CastManagerListener
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.ott.live.OttLiveStreamManager
import com.valrebex.player.ott.live.OttLiveStreamManager.LiveEvent
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.renderer.VideoRenderer
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.StreamQuality

/** Plays on the renderer, or on the cast device while a cast session is connected. */
class PlayerAdapter(private val renderer: VideoRenderer = VideoRenderer()) {

    enum class Action { PlayPause, Rewind, Forward, SkipPrevious, SkipNext, Subtitles, FullScreen, ChromeCast }

    /**
     * Null when the application has no cast manager, and then every command goes to the renderer.
     */
    private val castManager = VHXApplication.castManager
    private var liveEventHandler: (LiveEvent) -> Unit = {}
    private var liveStreamManager: OttLiveStreamManager? = null
    private var surface: View? = null

    val listeners get() = renderer.listeners
    val adListeners get() = renderer.adListeners
    var playbackInfo: PlaybackInfo? = null

    val isCasting: Boolean get() = castManager?.isConnected == true
    private val cast get() = castManager?.takeIf { isCasting }
    val isLive: Boolean get() = playbackInfo?.isLive == true
    val isDisplayingAd: Boolean get() = renderer.isDisplayingAd
    val isPlaying: Boolean get() = cast?.isPlayingCache ?: renderer.isPlaying
    val isPaused: Boolean get() = cast?.isPausedCache ?: renderer.isPaused
    val isSeekEnabled: Boolean get() = !isLive && !isDisplayingAd
    /**
     * A cast position is clamped to zero or more. The renderer's value is used as it is.
     */
    val currentPosition: Long get() = cast?.currentPosition?.coerceAtLeast(0) ?: renderer.currentPosition
    /**
     * Falls back from the cast device's duration to the loaded PlaybackInfo's, then to UNKNOWN.
     */
    val duration: Duration get() = cast?.getVideoDuration() ?: playbackInfo?.videoDuration ?: Duration.UNKNOWN
    val textTracks: List<TextTrack> get() = playbackInfo?.textTracks.orEmpty()
    val selectedTextTrack: TextTrack? get() = renderer.selectedTextTrack

    /**
     * During an ad no action is offered. A live video offers only play-pause, fullscreen and cast,
     * and any other video offers all eight. Subtitles is then dropped when there are no text
     * tracks, so such a video gets seven.
     */
    val availableActions: Set<Action>
        get() = when {
            isDisplayingAd -> emptySet()
            isLive -> setOf(Action.PlayPause, Action.FullScreen, Action.ChromeCast)
            else -> Action.values().toSet()
        }.let { actions -> if (textTracks.isEmpty()) actions - Action.Subtitles else actions }

    private val castListener = object : CastManagerListener {
        override fun onSessionStarted() {
            // The renderer position is read before the renderer stops, so the cast device resumes
            // where the phone was, with the same subtitle label.
            playbackInfo?.let { castManager?.loadVideo(it.copy(initialTime = renderer.currentPosition), selectedTextTrack?.label) }
            renderer.stop()
            listeners.forEach { it.onCastStateChanged(true) }
        }
        override fun onSessionEnded() {
            // Resumes locally at the cast position without the ad tag, so the ad does not play
            // again. The position is 0 when there is no cast manager.
            playbackInfo?.let { renderer.load(it.copy(adTagUrl = null, initialTime = castManager?.currentPosition?.coerceAtLeast(0) ?: 0)) }
            listeners.forEach { it.onCastStateChanged(false) }
        }
        override fun onVideoLoadingSuccess() = listeners.forEach { it.onVideoPlayerStarted() }
        override fun onVideoLoadingFailed() = listeners.forEach { it.onVideoPlayerError(null) }
        override fun onVideoProgressUpdated(progress: Long) = listeners.forEach { it.onVideoPlayerProgress(progress) }
        override fun onVideoPlaybackFinished() = listeners.forEach(VimeoVideoPlayerListener::onVideoPlayerFinished)
        override fun onVideoPlaybackPaused() = listeners.forEach(VimeoVideoPlayerListener::onVideoPlayerPaused)
        override fun onVideoPlaybackResumed() = listeners.forEach(VimeoVideoPlayerListener::onVideoPlayerResumed)
    }

    init {
        renderer.analyticsListener = AnalyticsClient.vimeoAnalyticsListener
        // Stays registered until release removes it.
        castManager?.addCastManagerListener(castListener)
    }

    fun play() = cast?.play() ?: renderer.play()

    fun pause() = cast?.pause() ?: renderer.pause()

    /**
     * Forward is not capped at the duration. Rewind stops at 0, so from 4 s it seeks to 0 rather
     * than -6 s.
     */
    fun forward() = seekTo(currentPosition + SKIP_MS)

    fun rewind() = seekTo((currentPosition - SKIP_MS).coerceAtLeast(0))

    fun seekTo(positionMs: Long) = cast?.seekTo(positionMs) ?: renderer.seekTo(positionMs)

    fun stopPlayback() = cast?.stop() ?: renderer.stop()

    /**
     * Stops only the live stream manager and local playback; a cast session is left as it is.
     */
    fun removeVideoPlayer() {
        liveStreamManager?.stop()
        liveStreamManager = null
        renderer.stop()
    }

    fun stopCastAndResetCastPlaybackInfo() {
        // The cast manager's PlaybackInfo is cleared even when no session is connected.
        cast?.stop()
        castManager?.setPlaybackInfo(null)
    }

    fun setLiveEventHandler(handler: (LiveEvent) -> Unit) {
        liveEventHandler = handler
    }

    fun setupPlayerView(container: FrameLayout?) {
        (surface?.parent as? ViewGroup)?.removeView(surface)
        // Detaches the previous surface from its parent and adds a black View to the new
        // container. A null container leaves no surface.
        surface = container?.let { View(it.context).apply { setBackgroundColor(Color.BLACK) }.also(it::addView) }
    }

    fun setUpMediaRouteButton(button: MediaRouteButton) = castManager?.setUpMediaRouteButton(button)

    fun selectTextTrack(track: TextTrack?) {
        renderer.setTextTrack(track)
        // The renderer always takes the track, and the cast device takes it only while connected.
        // null turns subtitles off.
        cast?.setSelectedTextTrackId(track?.id)
    }

    /** A live video that is not loaded yet starts when its live status reports it ready. */
    fun startPlayback(video: OttVideo) {
        // Without a PlaybackInfo there is nothing to start.
        val info = playbackInfo ?: return
        if (!info.isLive) return start(info)
        // A new live manager replaces any earlier one, which is stopped first.
        liveStreamManager?.stop()
        liveStreamManager = OttLiveStreamManager(video.id) { event ->
            if (event == LiveEvent.Ready && !isPlaying && !isPaused) start(info)
            liveEventHandler(event)
        }.also { it.start() }
    }

    /**
     * Loads on the cast device with the current subtitle label while connected, otherwise on the
     * renderer.
     */
    private fun start(info: PlaybackInfo) =
        cast?.loadVideo(info, selectedTextTrack?.label) ?: renderer.load(info)

    fun setupAnalyticsData(video: OttVideo) {
        renderer.analyticsData = mapOf("video_id" to video.id)
    }

    fun notifyFullscreenStateChanged(isFullscreen: Boolean) = listeners.forEach { it.onFullscreenStateChanged(isFullscreen) }

    fun setLoopVideo(loop: Boolean) {
        renderer.loop = loop
    }

    fun setPlaybackSpeed(speed: Float) {
        renderer.setPlaybackSpeed(speed)
        // The speed goes to the cast manager whenever one exists, not only during a session.
        castManager?.setPlaybackSpeed(speed.toDouble())
    }

    fun changeStreamQuality(quality: StreamQuality) {
        // Only the local renderer's height cap changes.
        renderer.maxHeight = quality.maxHeight
    }

    fun release() {
        castManager?.removeCastManagerListener(castListener)
    }

    companion object {
        /**
         * Ten seconds, in the milliseconds that positions use.
         */
        const val SKIP_MS = 10_000L
    }
}
