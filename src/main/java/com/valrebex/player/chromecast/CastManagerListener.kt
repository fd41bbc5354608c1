/*
 * Callbacks a CastManager client receives for cast session and remote playback events. Every
 * method has an empty default body, so an implementer overrides only the events it needs.
 */
package com.valrebex.player.chromecast

/** Cast session and remote playback events, on the main thread. */
interface CastManagerListener {
    fun onSessionStarting() {}
    fun onSessionStarted() {}
    fun onSessionStartFailed() {}
    fun onSessionEnding() {}
    fun onSessionEnded() {}
    fun onSessionSuspended() {}
    fun onSessionResuming() {}
    fun onSessionResumed() {}
    fun onSessionResumeFailed() {}
    fun onVideoLoadingSuccess() {}
    fun onVideoLoadingCanceled() {}
    fun onVideoLoadingFailed() {}
    /**
     * progress is passed as reported by the cast side; the unit is not fixed here.
     */
    fun onVideoProgressUpdated(progress: Long) {}
    fun onVideoPlaybackFinished() {}
    fun onVideoStartedBuffering() {}
    fun onVideoFinishedBuffering() {}
    fun onVideoPlaybackResumed() {}
    fun onVideoPlaybackPaused() {}
}
