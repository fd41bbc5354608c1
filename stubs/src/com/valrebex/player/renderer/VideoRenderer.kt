/*
 * Nothing is decoded or fetched here: the position is only a counter moved on the main looper. Any
 * non-null adTagUrl, whatever it holds, gives one fixed pre-roll of AD_MS (five seconds) with no
 * ad content, where a real ad tag would be requested for its ads.
 */
package com.valrebex.player.renderer

import android.os.Handler
import android.os.Looper
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoAnalyticsListener
import com.valrebex.player.core.VimeoVideoPlayerAdListener
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.ott.models.video.Duration

/**
 * Stand-in for the video engine (decoder, ad SDK): "plays" a PlaybackInfo by advancing a clock on the main
 * looper, a tick a second times the speed, up to its duration (live runs on); a pre-roll ad when it has an
 * ad tag. Reports to the player listeners, and play/pause/finish to the analytics listener.
 */
class VideoRenderer {
    val listeners = mutableListOf<VimeoVideoPlayerListener>()
    val adListeners = mutableListOf<VimeoVideoPlayerAdListener>()
    var analyticsListener: VimeoAnalyticsListener? = null
    var analyticsData: Map<String, Any> = emptyMap()
    var loop = false
    var maxHeight = Int.MAX_VALUE

    var playbackInfo: PlaybackInfo? = null
        private set
    var currentPosition = 0L
        private set
    var isPlaying = false
        private set
    var isDisplayingAd = false
        private set
    var selectedTextTrack: TextTrack? = null
        private set
    private var speed = 1f
    private var adRemaining = 0L
    private val handler = Handler(Looper.getMainLooper())
    private val tick = Runnable { advance() }

    val isPaused: Boolean get() = playbackInfo != null && !isPlaying
    val duration: Duration get() = playbackInfo?.videoDuration ?: Duration.UNKNOWN

    fun load(info: PlaybackInfo) {
        stop()
        playbackInfo = info
        currentPosition = info.initialTime
        listeners.forEach { it.onLoadingVideo(); it.onVideoLoaded(); it.onTracksLoaded() }
        isPlaying = true
        if (info.adTagUrl != null) {
            isDisplayingAd = true
            adRemaining = AD_MS
            adListeners.forEach { it.onVideoPlayerAdStarted() }
        } else {
            started()
        }
        handler.postDelayed(tick, TICK_MS)
    }

    fun play() {
        if (!isPaused) return
        isPlaying = true
        handler.postDelayed(tick, TICK_MS)
        listeners.forEach { it.onVideoPlayerResumed() }
        track("play")
    }

    fun pause() {
        if (!isPlaying) return
        isPlaying = false
        handler.removeCallbacks(tick)
        listeners.forEach { it.onVideoPlayerPaused() }
        track("pause")
    }

    fun seekTo(positionMs: Long) {
        if (playbackInfo == null || isDisplayingAd) return
        currentPosition = positionMs.coerceIn(0, duration.millis.takeIf { it > 0 } ?: Long.MAX_VALUE)
        listeners.forEach { it.onVideoPlayerSeeked(currentPosition) }
    }

    fun stop() {
        handler.removeCallbacks(tick)
        playbackInfo = null
        isPlaying = false
        isDisplayingAd = false
        currentPosition = 0
    }

    fun setPlaybackSpeed(speed: Float) {
        this.speed = speed
    }

    fun setTextTrack(track: TextTrack?) {
        selectedTextTrack = track
        listeners.forEach { it.onSubtitleTrackChanged(track?.id) }
    }

    private fun started() {
        listeners.forEach { it.onVideoPlayerStarted() }
        track("play")
    }

    private fun advance() {
        val info = playbackInfo ?: return
        if (isDisplayingAd) {
            adRemaining -= TICK_MS
            if (adRemaining <= 0) {
                isDisplayingAd = false
                adListeners.forEach { it.onVideoPlayerAdFinished() }
                started()
            }
        } else {
            currentPosition += (TICK_MS * speed).toLong()
            val end = duration.millis
            if (!info.isLive && end > 0 && currentPosition >= end) {
                if (loop) return seekTo(0).also { handler.postDelayed(tick, TICK_MS) }
                currentPosition = end
                isPlaying = false
                listeners.forEach { it.onVideoPlayerProgress(end); it.onVideoPlayerFinished() }
                return track("finished")
            }
            listeners.forEach { it.onVideoPlayerProgress(currentPosition) }
        }
        handler.postDelayed(tick, TICK_MS)
    }

    private fun track(name: String) {
        analyticsListener?.onEventDeliverySuccess(analyticsData + mapOf("name" to name, "timecode" to currentPosition / 1000))
    }

    companion object {
        const val TICK_MS = 1000L
        const val AD_MS = 5000L
    }
}
