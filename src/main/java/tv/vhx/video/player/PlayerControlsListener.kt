/*
 * Callbacks that PlayerView fires from its buttons, popup, seek bar and error view; PlayerActivity
 * supplies the glue's controlsListener as the implementation.
 */
package tv.vhx.video.player

import tv.vhx.video.VideoErrorView

/** What the player controls report; seek progress is in seconds. */
interface PlayerControlsListener {
    fun onPlayPausePressed()
    fun onForwardPressed()
    fun onBackwardPressed()
    fun onSkipNextPressed()
    fun onSkipPreviousPressed()
    fun onContinuousPopupPressed()
    fun onContinuousPopupDismissPressed()
    fun onSubtitlePressed()
    fun onFullScreenPressed()
    fun onPlaybackSettingsPressed()
    /**
     * Fired for each user drag change; onFinishSeeking follows with the final position when the
     * touch ends.
     */
    fun onSeeking(progress: Int)
    fun onFinishSeeking(progress: Int)
    fun onErrorButtonPressed(errorType: VideoErrorView.ErrorType)
}
