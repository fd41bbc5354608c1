/*
 * Callbacks for the player's loading, buffering, playback, seek, cast, subtitle, track and
 * fullscreen changes. No method has a default body, so an implementer must override all of them.
 */
package com.valrebex.player.core

/** Player events; positions in ms. */
interface VimeoVideoPlayerListener {
    fun onLoadingVideo()
    fun onVideoLoaded()
    fun onVideoPlayerStartedBuffering()
    fun onVideoPlayerFinishedBuffering(bufferedPosition: Long)
    fun onVideoPlayerStarted()
    fun onVideoPlayerPaused()
    fun onVideoPlayerResumed()
    fun onVideoPlayerFinished()
    /**
     * The exception may be null.
     */
    fun onVideoPlayerError(exception: Exception?)
    fun onVideoPlayerProgress(currentTimecode: Long)
    fun onVideoPlayerSeeked(newTimecode: Long)
    /**
     * isCasting tells whether playback is now on a cast device.
     */
    fun onCastStateChanged(isCasting: Boolean)
    fun onSubtitleTrackChanged(currentSubtitleTrackId: String?)
    fun onTracksLoaded()
    fun onFullscreenStateChanged(isFullscreen: Boolean)
}
