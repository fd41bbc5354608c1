/*
 * Turns player, ad, live-stream and control events into successive PlayerView.State values held in
 * a MutableLiveData, and forwards user control presses to the PlayerAdapter or out to the host
 * through actionCallback. Every change runs through updatePlayerViewState, which applies one of
 * the State extensions at the bottom of the class to the current value and then hides the HUD and
 * continuous popup while in picture-in-picture. The glue keeps its own state beside the LiveData:
 * the seeking and picture-in-picture flags, the next-video popup info, cast route availability and
 * the controls config. availableActions is recomputed from these on each read. init records the
 * starting playback state and registers the live event handler, release undoes that, and
 * addMediaRouteCallback is paired with removeMediaRouteCallback.
 */
package tv.vhx.video.player

import android.media.MediaCodec
import android.widget.FrameLayout
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import androidx.lifecycle.MutableLiveData
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouter
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.controls.VimeoPlayerControlsConfig
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoVideoPlayerAdListener
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.ott.live.OttLiveStreamManager
import com.valrebex.player.ott.live.OttLiveStreamManager.LiveEvent
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import retrofit2.HttpException
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.StreamQuality
import tv.vhx.util.DateUtils
import tv.vhx.video.VideoErrorView
import tv.vhx.video.VideoErrorView.ErrorType
import tv.vhx.video.player.PlayerView.PlaybackState
import tv.vhx.video.player.PlayerView.State

/**
 * Owns no player itself: every playback command goes to playerAdapter, every visible change is
 * written to mutablePlayerViewState, and a crypto failure is handed to onCryptoException instead
 * of becoming an error state.
 */
class PlaybackControlGlue constructor(
    private val playerAdapter: PlayerAdapter,
    private val mutablePlayerViewState: MutableLiveData<PlayerView.State>,
    private val mediaInfoProvider: MediaInfoProvider,
    private val onCryptoException: (cryptoException: MediaCodec.CryptoException) -> Unit,
) {

    /**
     * Rebuilt on every read, so callers copy it into the state whenever the adapter's actions, the
     * route availability or the current time may have changed.
     */
    val availableActions: Map<PlayerAdapter.Action, Boolean>
        get() {
            // Reads the time already published in the state rather than the adapter, and falls
            // back to 0 when no state exists yet, which disables Rewind and makes SkipPrevious
            // depend only on hasPreviousMedia.
            val currentTime = mutablePlayerViewState.value?.currentTime?.seconds ?: 0
            return playerAdapter.availableActions
                .updateIfTrailer(isTrailer = mediaInfoProvider.isTrailer())
                .filter {
                    // The cast action is dropped entirely, not just disabled, while no route is
                    // known; isThereRouteAvailable changes only through notifyMediaRouteChange and
                    // takes effect on the next read.
                    it != PlayerAdapter.Action.ChromeCast || isThereRouteAvailable
                }
                .associateWith {
                    when (it) {
                        // The threshold of 10 matches the 10000 check on currentPosition in
                        // onSkipPreviousPressed, so from 10 onward the button stays usable even
                        // without a previous video, because pressing it restarts the current one;
                        // at 4 with no previous media it is disabled.
                        PlayerAdapter.Action.SkipPrevious -> mediaInfoProvider.hasPreviousMedia() || currentTime >= 10
                        PlayerAdapter.Action.Rewind -> currentTime > 0
                        // Subtitles are offered but disabled until some text track is selected on
                        // the adapter.
                        PlayerAdapter.Action.Subtitles -> playerAdapter.selectedTextTrack != null
                        PlayerAdapter.Action.SkipNext -> mediaInfoProvider.hasNextMedia()
                        else -> true
                    }
                }
        }

    /**
     * True between onSeeking and onFinishSeeking; while set, player progress callbacks are ignored
     * so the dragged position is not overwritten.
     */
    var isSeeking: Boolean = false
        private set

    /**
     * Changed only through notifyPictureInPictureModeChanged; read by updatePlayerViewState on
     * every update and by the auto-advance check when a video finishes.
     */
    var isInPictureInPictureMode: Boolean = false
        private set

    /**
     * Set by notifyPlaylistLoaded and cleared when the popup is dismissed; while null the popup
     * never shows and a finished video does not auto-advance.
     */
    var continuousPopupInfo: ContinuousPopupInfo? = null

    /**
     * Receives the actions the glue cannot carry out itself; cleared by release, after which those
     * actions are dropped.
     */
    var actionCallback: ((action: Action) -> Unit)? = null

    private var isThereRouteAvailable = false

    /**
     * Shared buffer behind timeFormatter; stringForTime empties it before each format so earlier
     * output is not prepended.
     */
    private val timeFormat = StringBuilder()
    private val timeFormatter = Formatter(timeFormat, Locale.getDefault())

    /**
     * Null when the application has no cast manager, which turns addMediaRouteCallback and
     * removeMediaRouteCallback into no-ops.
     */
    private val mediaRouteCallback = VHXApplication.castManager?.let { MediaRouterCallback(it) }

    /**
     * Each player callback maps to exactly one State extension applied through
     * updatePlayerViewState.
     */
    val playerEventListener = object : VimeoVideoPlayerListener {

        override fun onLoadingVideo() {
            updatePlayerViewState { it.loadingVideoUpdate }
        }

        override fun onVideoLoaded() {
            updatePlayerViewState { it.videoLoadedUpdate() }
        }

        override fun onVideoPlayerStartedBuffering() {
            updatePlayerViewState { it.startedBufferingUpdate }
        }

        override fun onVideoPlayerFinishedBuffering(bufferedPosition: Long) {
            updatePlayerViewState { it.finishedBufferingUpdate(bufferedPosition) }
        }

        override fun onVideoPlayerStarted() {
            updatePlayerViewState { state ->
                state.playerStartedUpdate()
            }
        }

        override fun onVideoPlayerPaused() {
            updatePlayerViewState { it.playerPausedUpdate }
        }

        override fun onVideoPlayerResumed() {
            updatePlayerViewState { state ->
                state.playerResumedUpdate()
            }
        }

        override fun onVideoPlayerFinished() {
            // Live streams have no end of video here; their end arrives as LiveEvent.Ended through
            // liveEventHandler.
            if (playerAdapter.isLive) return

            // Auto-advance needs all four conditions; otherwise the state moves to ENDED with the
            // HUD shown and the popup cleared.
            if (controlsConfig.continuousPopupEnabled
                && continuousPopupInfo != null
                && mediaInfoProvider.hasNextMedia()
                && !isInPictureInPictureMode
            ) {
                // Takes the same path as a user tap on next: the player is torn down, the state is
                // reset, and SkipNext goes to actionCallback.
                controlsListener.onSkipNextPressed()
            } else {
                updatePlayerViewState { state ->
                    state.playerFinishedUpdate
                }
            }
        }

        // A CryptoException wrapped as the cause is passed to onCryptoException and the state is
        // left untouched, because the let block returns Unit and the elvis branch is skipped; any
        // other exception, including null, becomes an error state.
        override fun onVideoPlayerError(exception: Exception?) {
            (exception?.cause as? MediaCodec.CryptoException)?.let { cryptoException ->
                onCryptoException(cryptoException)
            } ?: updatePlayerViewState { state ->
                state.playerErrorUpdate(exception)
            }
        }

        override fun onVideoPlayerProgress(currentTimecode: Long) {
            // Skipped while the user drags the seek bar, so the label and time follow the thumb
            // instead of playback.
            if (isSeeking) return
            updatePlayerViewState { state ->
                state.playerProgressUpdate(currentTimecode)
            }
        }

        override fun onVideoPlayerSeeked(newTimecode: Long) {
            updatePlayerViewState { state ->
                state.playerSeekedUpdate(newTimecode)
            }
        }

        override fun onCastStateChanged(isCasting: Boolean) {
            updatePlayerViewState { state ->
                state.castStateChangedUpdate(isCasting)
            }
        }

        override fun onSubtitleTrackChanged(currentSubtitleTrackId: String?) {
            updatePlayerViewState { state ->
                state.subtitleTrackChangedUpdate(currentSubtitleTrackId)
            }
        }

        override fun onTracksLoaded() {
            updatePlayerViewState { state ->
                state.tracksLoadedUpdate()
            }
        }

        // Fullscreen changes reach the state through notifyFullscreenStateChanged instead of this
        // callback.
        override fun onFullscreenStateChanged(isFullscreen: Boolean) {}
    }

    val playerAdEventListener = object : VimeoVideoPlayerAdListener {
        override fun onVideoPlayerAdStarted() {
            updatePlayerViewState { state ->
                state.adStartedUpdate()
            }
        }

        override fun onVideoPlayerAdFinished() {
            updatePlayerViewState { state ->
                state.adFinishedUpdate()
            }
        }

        override fun onVideoPlayerAdError(exception: Exception?) {
            updatePlayerViewState { state ->
                state.adErrorUpdate()
            }
        }

        override fun onVideoPlayerAdSkipped() {
            updatePlayerViewState { state ->
                state.adSkippedUpdate()
            }
        }

        override fun onVideoPlayerAdTapped() {
            // A tap on the ad is not handled here but handed to the host.
            actionCallback?.invoke(Action.AdTapped)
        }

        override fun onVideoPlayerAdClicked() {
            // Playback is paused when the ad is clicked.
            playerAdapter.pause()
        }
    }

    /**
     * Assigned before init runs so the handler passed to setLiveEventHandler is not null; Kotlin
     * initializes properties in declaration order.
     */
    private val liveEventHandler: (liveEvent: OttLiveStreamManager.LiveEvent) -> Unit = { liveEvent ->
        when (liveEvent) {
            is OttLiveStreamManager.LiveEvent.Ready -> {
                updatePlayerViewState { state ->
                    state.liveEventReadyUpdate(liveEvent)
                }
            }
            is OttLiveStreamManager.LiveEvent.Disconnected -> {
                updatePlayerViewState { state ->
                    state.liveEventDisconnectedUpdate(liveEvent)
                }
            }
            is OttLiveStreamManager.LiveEvent.NotStarted -> {
                updatePlayerViewState { state ->
                    state.liveEventNotStartedUpdate(liveEvent)
                }
            }
            is OttLiveStreamManager.LiveEvent.Ended -> {
                // The player is removed before the state shows the ended message, so no further
                // player callbacks overwrite it.
                playerAdapter.removeVideoPlayer()
                updatePlayerViewState { state ->
                    state.liveEventEndedUpdate(liveEvent)
                }
            }
            is OttLiveStreamManager.LiveEvent.NoFileFound -> {
                updatePlayerViewState { state ->
                    state.liveEventNoFileUpdate(liveEvent)
                }
            }
            is OttLiveStreamManager.LiveEvent.PlaybackError -> {
                // An error while the stream is STARTED or DISCONNECTED becomes a retryable network
                // error; for any other status only a scheduled or ended message is shown.
                when (liveEvent.liveStatus) {
                    LiveStatus.STARTED,
                    LiveStatus.DISCONNECTED -> {
                        updatePlayerViewState { state ->
                            state.liveStatusActiveErrorUpdate(liveEvent)
                        }
                    }
                    else -> {
                        updatePlayerViewState { state ->
                            state.liveStatusOtherErrorUpdate(liveEvent)
                        }
                    }
                }
            }
        }
    }

    val controlsListener = ControlsListener()

    /**
     * Built once from preferences at construction and replaced with copies by notifyMetadataLoaded
     * and setLoopVideo; the popup and auto-advance checks read it each time.
     */
    var controlsConfig = VimeoPlayerControlsConfig(isContinuousPopupEnabled())

    /**
     * Whole seconds, truncated by integer division: a position of 65999 ms gives 65.
     */
    val currentTimeDuration: Duration
        get() = Duration(playerAdapter.currentPosition / MILLIS)

    /**
     * Besides answering, this refreshes remainingSeconds in continuousPopupInfo, so callers that
     * read the info after calling it get the fresh countdown.
     */
    internal fun isContinuousPopupVisible(currentTimecode: Long): Boolean {
        val videoDuration = playerAdapter.duration.millis
        // No popup for live streams, ads, casting, an unknown duration or position 0, or while the
        // popup info is absent or disabled in the config.
        return if (controlsConfig.continuousPopupEnabled && continuousPopupInfo != null && videoDuration > 0
            && currentTimecode > 0 && !playerAdapter.isLive && !playerAdapter.isDisplayingAd && !playerAdapter.isCasting
        ) {
            // Whole seconds left, truncated: with a duration of 600000 ms at 590500 ms this gives
            // 9, shown when the configured interval is 9 or more.
            val remainingTime = (videoDuration - currentTimecode) / MILLIS
            continuousPopupInfo = continuousPopupInfo?.copy(remainingSeconds = remainingTime.toInt())
            remainingTime <= controlsConfig.showContinuousPopupRemainingInterval
        } else {
            false
        }
    }

    /**
     * Placed after the property declarations it reads; moved above them, the handler and flags
     * would still be unset.
     */
    init {
        // A glue attached to an adapter that is already playing or paused starts in that state
        // rather than IDLE.
        val initialPlaybackState = when {
            playerAdapter.isPlaying -> PlayerView.PlaybackState.PLAYING
            playerAdapter.isPaused -> PlayerView.PlaybackState.PAUSED
            else -> PlayerView.PlaybackState.IDLE
        }
        updatePlayerViewState { state ->
            state.initialStateUpdate(initialPlaybackState)
        }

        playerAdapter.setLiveEventHandler(liveEventHandler)
    }

    private fun getTimeLabel(position: Long = playerAdapter.currentPosition): String =
        when {
            // No label without playback info or during an ad.
            playerAdapter.playbackInfo == null || playerAdapter.isDisplayingAd -> ""
            // Live streams show only the adapter's current position, with no duration part.
            playerAdapter.isLive -> stringForTime(playerAdapter.currentPosition)
            else -> {
                "${stringForTime(position)}$timeSeparator${stringForTime(playerAdapter.duration.millis)}"
            }
        }

    /**
     * Trailers never offer fullscreen.
     */
    private fun Set<PlayerAdapter.Action>.updateIfTrailer(isTrailer: Boolean): Set<PlayerAdapter.Action> =
        if (isTrailer) {
            this - PlayerAdapter.Action.FullScreen
        } else {
            this
        }

    private fun stringForTime(timeCode: Long): String {
        // Negative positions are shown as 0.
        val totalTime = timeCode.coerceAtLeast(0)
        // Example: 3725000 ms gives 3725 seconds, 5 seconds, 2 minutes and 1 hour, formatted as
        // "01:02:05".
        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(totalTime).toInt()
        val seconds = totalSeconds % 60
        val minutes = TimeUnit.SECONDS.toMinutes(totalSeconds.toLong()).toInt() % 60
        val hours = TimeUnit.SECONDS.toHours(totalSeconds.toLong()).toInt()

        // Hours are also shown when the whole video lasts an hour or more, so the position and
        // duration labels share one format.
        val showHours = hours > 0 || playerAdapter.duration.hours > 0
        timeFormat.setLength(0)

        return if (showHours) {
            timeFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString()
        } else {
            timeFormatter.format("%02d:%02d", minutes, seconds).toString()
        }
    }

    // Applies the update to the current state; the HUD and the continuous popup stay hidden in picture-in-picture mode.
    private fun updatePlayerViewState(block: (state: PlayerView.State) -> PlayerView.State) {
        // With no value yet in the LiveData the block is not run and the value is set to null;
        // assigning value also means this must be called on the main thread, as LiveData setValue
        // requires.
        val updatedState = mutablePlayerViewState.value?.run(block)

        val finalState = updatedState?.copy(
            showHUD = if (isInPictureInPictureMode) false else updatedState.showHUD,
            continuousPopupInfo = if (isInPictureInPictureMode) null else updatedState.continuousPopupInfo,
        )

        mutablePlayerViewState.value = finalState
    }

    /**
     * Logged-in users with continuous playback on and looping off; recomputed only at construction
     * and in setLoopVideo.
     */
    private fun isContinuousPopupEnabled() =
        VHXApplication.preferences.isLoggedIn &&
            VHXApplication.preferences.continuousPlayback &&
            !VHXApplication.preferences.loopVideos

    /**
     * The popup info starts with the video's next entry and gets its countdown from
     * isContinuousPopupVisible.
     */
    fun notifyPlaylistLoaded(nextVideo: OttVideo) {
        continuousPopupInfo = ContinuousPopupInfo(nextVideo)
        updatePlayerViewState { state ->
            when (state.playbackState) {
                // Actions are refreshed only while playing or paused so the next button can
                // enable; READY and other states keep the restricted actions they were given.
                PlayerView.PlaybackState.PLAYING,
                PlayerView.PlaybackState.PAUSED -> state.copy(availableActions = availableActions)
                else -> state
            }
        }
    }

    fun notifyPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        // Stored before the update so updatePlayerViewState already applies the new mode to this
        // very update.
        this.isInPictureInPictureMode = isInPictureInPictureMode
        updatePlayerViewState { state ->
            state.pictureInPictureModeChangedUpdate()
        }
    }

    fun showControls() {
        updatePlayerViewState { state ->
            state.showControlsUpdate()
        }
    }

    fun hideControls() {
        updatePlayerViewState { state ->
            state.hideControlsUpdate()
        }
    }

    fun setupPlayerView(container: FrameLayout?) =
        playerAdapter.setupPlayerView(container)

    fun setUpMediaRouteButton(mediaRouteButton: MediaRouteButton) =
        playerAdapter.setUpMediaRouteButton(mediaRouteButton)

    fun onTextTrackSelected(textTrack: TextTrack?) =
        playerAdapter.selectTextTrack(textTrack)

    fun startPlayback(video: OttVideo) =
        playerAdapter.startPlayback(video)

    /**
     * Order matters: casting is stopped and the player removed before the state is reset, so late
     * callbacks from the old video are not applied to the fresh state.
     */
    fun onChangingVideo() {
        playerAdapter.stopCastAndResetCastPlaybackInfo()
        playerAdapter.removeVideoPlayer()
        updatePlayerViewState { state ->
            state.changingVideoUpdate
        }
    }

    /**
     * Only stores the flag; availableActions picks it up the next time it is read.
     */
    fun notifyMediaRouteChange(isThereRouteAvailable: Boolean) {
        this.isThereRouteAvailable = isThereRouteAvailable
    }

    fun notifyMetadataLoaded(video: OttVideo) {
        playerAdapter.setupAnalyticsData(video)

        // Only a PENDING live status counts as prerelease; every other status gets the text
        // without a date.
        val isPrerelease =
            video.liveStatus == LiveStatus.PENDING

        val scheduledText = if (isPrerelease) {
            video.scheduledAt?.let { date ->
                "${VHXApplication.context.getString(R.string.video_player_live_event_scheduled_text)}\n${DateUtils.getFormattedDateTime(date, true)}"
            } ?: run {
                VHXApplication.context.getString(R.string.video_player_live_event_scheduled_no_date_text)
            }
        } else {
            VHXApplication.context.getString(R.string.video_player_live_event_scheduled_no_date_text)
        }

        val endedText = VHXApplication.context.getString(R.string.video_player_live_event_ended_text)

        // Stored in the config before the state update so later NotStarted, Ended and
        // PlaybackError events show texts for this video.
        controlsConfig = controlsConfig.copy(
            scheduledText = scheduledText,
            endedText = endedText,
        )
        updatePlayerViewState { state ->
            state.metadataLoadedUpdate(video)
        }
    }

    fun notifyPlaybackInfoLoaded(playbackInfo: PlaybackInfo?, willAutoPlay: Boolean) {
        if (playbackInfo != null) {
            // A second delivery of the same info while already READY returns without touching the
            // state; a null info skips the assignment but still resets the state below.
            if (playbackInfo != playerAdapter.playbackInfo || mutablePlayerViewState.value?.playbackState != PlayerView.PlaybackState.READY) {
                playerAdapter.playbackInfo = playbackInfo
            } else {
                return
            }
        }

        updatePlayerViewState { state ->
            val isCasting = playerAdapter.isCasting && (playerAdapter.isPlaying || playerAdapter.isPaused)

            // Not casting: without autoplay only PlayPause is offered; with autoplay no action is
            // offered until the player starts and playerStartedUpdate fills them in.
            val newAvailableActions = when {
                isCasting -> availableActions
                !willAutoPlay -> mapOf(PlayerAdapter.Action.PlayPause to true)
                else -> mapOf()
            }

            state.copy(
                isLoading = false,
                playbackState = if (isCasting) state.playbackState else PlayerView.PlaybackState.READY,
                availableActions = newAvailableActions,
                isSeekEnabled = isCasting && playerAdapter.isSeekEnabled,
                videoDuration = if (isCasting) playerAdapter.duration else state.videoDuration,
                currentTime = if (isCasting) currentTimeDuration else state.currentTime,
                timeLabel = if (isCasting) getTimeLabel() else "",
            )
        }
    }

    /**
     * Playback state is set as given, loading stops and the continuous popup is cleared.
     */
    fun stop(playbackState: PlayerView.PlaybackState) {
        updatePlayerViewState { state ->
            state.stopUpdate(playbackState)
        }
    }

    fun notifyFullscreenStateChanged(isFullscreen: Boolean) {
        // The adapter is told first, then the state records the new mode.
        playerAdapter.notifyFullscreenStateChanged(isFullscreen)

        updatePlayerViewState { state ->
            state.fullscreenStateChangedUpdate(isFullscreen)
        }
    }

    fun play() = playerAdapter.play()

    fun pause() = playerAdapter.pause()

    fun setLoopVideo(loop: Boolean) {
        playerAdapter.setLoopVideo(loop)
        // Looping changes one of the preferences isContinuousPopupEnabled reads, so the config is
        // recomputed here.
        controlsConfig = controlsConfig.copy(
            continuousPopupEnabled = isContinuousPopupEnabled(),
        )
    }

    fun setPlaybackSpeed(speed: Float) = playerAdapter.setPlaybackSpeed(speed)

    fun changeStreamQuality(streamQuality: StreamQuality) = playerAdapter.changeStreamQuality(streamQuality)

    /**
     * Undoes what init and the host set up: removes the player, swaps the live handler for one
     * that ignores events, detaches the view, drops the host callback and unregisters route
     * updates.
     */
    fun release() {
        playerAdapter.removeVideoPlayer()
        playerAdapter.setLiveEventHandler { null }
        setupPlayerView(null)
        actionCallback = null
        removeMediaRouteCallback()
    }

    /**
     * The flags go straight to MediaRouter.addCallback; the current device availability is stored
     * before registering so the cast action is correct before the first route event.
     */
    fun addMediaRouteCallback(flags: Int = 0) {
        VHXApplication.castManager?.let { castManager ->
            mediaRouteCallback?.let { callback ->
                MediaRouter.getInstance(VHXApplication.context).apply {
                    notifyMediaRouteChange(castManager.hasAvailableDevices())
                    addCallback(castManager.mediaRouteSelector, callback, flags)
                }
            }
        }
    }

    fun removeMediaRouteCallback() {
        mediaRouteCallback?.let { callback ->
            MediaRouter.getInstance(VHXApplication.context).removeCallback(callback)
        }
    }

    /**
     * Each route event re-asks the cast manager whether any device is available instead of looking
     * at the single route, so removing one of several devices keeps the cast action.
     */
    private inner class MediaRouterCallback(val castManager: CastManager) : MediaRouter.Callback() {

        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
            notifyMediaRouteChange(castManager.hasAvailableDevices())
            super.onRouteAdded(router, route)
        }

        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
            notifyMediaRouteChange(castManager.hasAvailableDevices())
            super.onRouteChanged(router, route)
        }

        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
            notifyMediaRouteChange(castManager.hasAvailableDevices())
            super.onRouteRemoved(router, route)
        }
    }

    /**
     * Connects the on-screen controls to the adapter and to actionCallback.
     */
    inner class ControlsListener : PlayerControlsListener {
        override fun onPlayPausePressed() {
            val currentState = mutablePlayerViewState.value?.playbackState
            // READY and ENDED have no player to toggle: the state goes to loading with no actions
            // and the host is asked to start, or to restart from position 0.
            if (currentState == PlayerView.PlaybackState.READY || currentState == PlayerView.PlaybackState.ENDED) {
                updatePlayerViewState { state ->
                    state.playPausePressedUpdate
                }

                if (currentState == PlayerView.PlaybackState.READY) {
                    actionCallback?.invoke(Action.StartPlayback)
                } else {
                    actionCallback?.invoke(Action.RestartPlayback(0))
                }
            } else if (currentState == PlayerView.PlaybackState.PLAYING) {
                // Any other playback state, such as IDLE or ERROR, leaves a press ignored.
                pause()
            } else if (currentState == PlayerView.PlaybackState.PAUSED) {
                play()
            }
        }

        override fun onForwardPressed() = playerAdapter.forward()

        override fun onBackwardPressed() = playerAdapter.rewind()

        override fun onSkipNextPressed() {
            onChangingVideo()
            actionCallback?.invoke(Action.SkipNext)
        }

        override fun onSkipPreviousPressed() {
            // Example: at 12000 ms the current video restarts from 0, at 4000 ms the previous
            // video is requested.
            if (playerAdapter.currentPosition >= 10000) {
                playerAdapter.seekTo(0)
            } else {
                onChangingVideo()
                actionCallback?.invoke(Action.SkipPrevious)
            }
        }

        /**
         * Tapping the popup behaves exactly like the next button.
         */
        override fun onContinuousPopupPressed() = onSkipNextPressed()

        override fun onContinuousPopupDismissPressed() {
            // Clearing the glue's copy also stops auto-advance when this video finishes, until
            // notifyPlaylistLoaded sets it again.
            continuousPopupInfo = null
            updatePlayerViewState { state ->
                state.continuousPopupDismissedUpdate
            }
        }

        override fun onSubtitlePressed() =
            actionCallback?.invoke(Action.Subtitle(playerAdapter.selectedTextTrack, playerAdapter.textTracks)) ?: Unit

        override fun onFullScreenPressed() = actionCallback?.invoke(Action.FullScreen) ?: Unit

        override fun onSeeking(progress: Int) {
            // Progress here is in seconds: 95 shows 95 seconds and a label for 95000 ms.
            isSeeking = true
            updatePlayerViewState { state ->
                state.seekingUpdate(progress)
            }
        }

        override fun onFinishSeeking(progress: Int) {
            isSeeking = false
            // Seconds to milliseconds; the Int is widened to Long by the multiplication, so 95
            // becomes 95000 with no Int overflow.
            val seekToPosition = progress * MILLIS
            playerAdapter.seekTo(seekToPosition)
            // Decided from the target position, not from a player callback, so the popup appears
            // as soon as the thumb is released near the end.
            val continuousPopupVisible = isContinuousPopupVisible(seekToPosition)
            updatePlayerViewState { state ->
                state.finishSeekingUpdate(progress, continuousPopupVisible)
            }
        }

        override fun onErrorButtonPressed(errorType: VideoErrorView.ErrorType) {
            playerAdapter.apply {
                // Playback is stopped only if it is still running before the error screen is reset
                // to IDLE.
                if (isPlaying) {
                    stopPlayback()
                }
            }

            updatePlayerViewState { state ->
                state.errorButtonPressedUpdate
            }

            when (errorType) {
                // These error types retry from the adapter's current position; ACCESS and any
                // other type only reset the screen.
                VideoErrorView.ErrorType.TIMEOUT,
                VideoErrorView.ErrorType.NETWORK,
                VideoErrorView.ErrorType.GENERIC -> {
                    actionCallback?.invoke(Action.RestartPlayback(playerAdapter.currentPosition))
                }
                VideoErrorView.ErrorType.CAST -> {
                    // A cast error ends the cast session instead of retrying.
                    VHXApplication.castManager?.disconnect()
                }
                else -> Unit
            }
        }

        override fun onPlaybackSettingsPressed() = actionCallback?.invoke(Action.PlaybackSettings) ?: Unit
    }

    // The glue's own values, which the State members of the same names hide inside the updates below.
    private val currentActions get() = availableActions
    private val nextVideoInfo get() = continuousPopupInfo
    /**
     * Starting a load also clears any error shown from a previous attempt.
     */
    private val State.loadingVideoUpdate get() = copy(isLoading = true, errorType = null)
    private fun State.videoLoadedUpdate() = copy(videoDuration = playerAdapter.duration, timeLabel = getTimeLabel())
    private val State.startedBufferingUpdate get() = copy(isLoading = true)
    private fun State.finishedBufferingUpdate(bufferedPosition: Long) = copy(isLoading = false)
    /**
     * Used for both start and resume: clears loading and any message, and refreshes actions,
     * seekability, duration, time and label from the adapter.
     */
    private fun State.playerStartedUpdate() = copy(
        playbackState = PlaybackState.PLAYING, isLoading = false, message = null, availableActions = currentActions,
        isSeekEnabled = playerAdapter.isSeekEnabled, videoDuration = playerAdapter.duration, currentTime = currentTimeDuration, timeLabel = getTimeLabel(),
    )
    /**
     * Here availableActions and isDisplayingAd are the state's own members, so pausing during an
     * ad offers only PlayPause and otherwise keeps the actions already shown.
     */
    private val State.playerPausedUpdate get() = copy(playbackState = PlaybackState.PAUSED, showHUD = true,
        availableActions = if (isDisplayingAd) mapOf(PlayerAdapter.Action.PlayPause to true) else availableActions)
    private fun State.playerResumedUpdate() = playerStartedUpdate()
    private val State.playerFinishedUpdate
        get() = copy(playbackState = PlaybackState.ENDED, showHUD = true, continuousPopupInfo = null, availableActions = currentActions)
    private fun State.playerErrorUpdate(exception: Exception?) = copy(
        playbackState = PlaybackState.ERROR, isLoading = false, errorType = when {
            // Casting takes precedence over the exception type; SocketTimeoutException is a
            // subclass of IOException, so it is checked first to report TIMEOUT rather than
            // NETWORK.
            playerAdapter.isCasting -> ErrorType.CAST
            exception is SocketTimeoutException -> ErrorType.TIMEOUT
            (exception as? HttpException)?.code() == HttpURLConnection.HTTP_FORBIDDEN -> ErrorType.ACCESS
            exception is IOException -> ErrorType.NETWORK
            else -> ErrorType.GENERIC
        },
    )
    /**
     * Example: 65400 ms gives a current time of 65 seconds; the popup info is read after
     * isContinuousPopupVisible has refreshed its remaining seconds.
     */
    private fun State.playerProgressUpdate(currentTimecode: Long) = copy(
        currentTime = Duration(currentTimecode / MILLIS), timeLabel = getTimeLabel(currentTimecode), availableActions = currentActions,
        continuousPopupInfo = if (isContinuousPopupVisible(currentTimecode)) nextVideoInfo else null,
    )
    private fun State.playerSeekedUpdate(newTimecode: Long) = playerProgressUpdate(newTimecode)
    private fun State.castStateChangedUpdate(isCasting: Boolean) = copy(availableActions = currentActions, isSeekEnabled = playerAdapter.isSeekEnabled)
    private fun State.subtitleTrackChangedUpdate(currentSubtitleTrackId: String?) = copy(availableActions = currentActions)
    private fun State.tracksLoadedUpdate() = copy(availableActions = currentActions)
    /**
     * During an ad no actions are offered, seeking is off and the time label is empty.
     */
    private fun State.adStartedUpdate() = copy(isDisplayingAd = true, isLoading = false, availableActions = emptyMap(), isSeekEnabled = false, timeLabel = "")
    /**
     * Error and skip end the ad the same way a normal finish does.
     */
    private fun State.adFinishedUpdate() = copy(isDisplayingAd = false, availableActions = currentActions, isSeekEnabled = playerAdapter.isSeekEnabled)
    private fun State.adErrorUpdate() = adFinishedUpdate()
    private fun State.adSkippedUpdate() = adFinishedUpdate()
    // Ready follows what the adapter holds; a video not loaded yet keeps loading until it starts.
    private fun State.liveEventReadyUpdate(event: LiveEvent.Ready) = when {
        playerAdapter.isPlaying -> playerStartedUpdate()
        // The loading flag and actions are set first, then the paused update applies on top of
        // them.
        playerAdapter.isPaused -> copy(isLoading = false, availableActions = currentActions).playerPausedUpdate
        else -> this
    }.copy(message = null, errorType = null)
    private fun State.liveEventDisconnectedUpdate(event: LiveEvent.Disconnected) = copy(isLoading = true)
    /**
     * The stream has not begun: no actions, no loading, and the scheduled text from
     * notifyMetadataLoaded.
     */
    private fun State.liveEventNotStartedUpdate(event: LiveEvent.NotStarted) =
        copy(playbackState = PlaybackState.IDLE, isLoading = false, message = controlsConfig.scheduledText, availableActions = emptyMap())
    private fun State.liveEventEndedUpdate(event: LiveEvent.Ended) =
        copy(playbackState = PlaybackState.ENDED, isLoading = false, message = controlsConfig.endedText, availableActions = emptyMap(), timeLabel = "")
    /**
     * No file maps to a GENERIC error, or CAST while casting.
     */
    private fun State.liveEventNoFileUpdate(event: LiveEvent.NoFileFound) = playerErrorUpdate(null)
    /**
     * The placeholder IOException makes this a NETWORK error, or CAST while casting, so the error
     * button retries.
     */
    private fun State.liveStatusActiveErrorUpdate(event: LiveEvent.PlaybackError) = playerErrorUpdate(IOException())
    /**
     * Playback state is kept; only the message changes, to the ended text for ENDED and the
     * scheduled text for any other status.
     */
    private fun State.liveStatusOtherErrorUpdate(event: LiveEvent.PlaybackError) = copy(
        isLoading = false, message = if (event.liveStatus == LiveStatus.ENDED) controlsConfig.endedText else controlsConfig.scheduledText,
    )
    private fun State.initialStateUpdate(playbackState: PlaybackState) = copy(playbackState = playbackState)
    /**
     * Leaving picture-in-picture shows the HUD again, entering hides it.
     */
    private fun State.pictureInPictureModeChangedUpdate() = copy(showHUD = !isInPictureInPictureMode)
    private fun State.showControlsUpdate() = copy(showHUD = true)
    private fun State.hideControlsUpdate() = copy(showHUD = false)
    /**
     * A brand new State keeping only fullscreen and title; every other field takes the State
     * constructor's defaults.
     */
    private val State.changingVideoUpdate
        get() = State(isFullscreen = isFullscreen, title = title)
    private fun State.metadataLoadedUpdate(video: OttVideo) = copy(title = video.title)
    private fun State.stopUpdate(playbackState: PlaybackState) = copy(playbackState = playbackState, isLoading = false, continuousPopupInfo = null)
    private fun State.fullscreenStateChangedUpdate(isFullscreen: Boolean) = copy(isFullscreen = isFullscreen)
    /**
     * Shown while the host starts or restarts playback; actions return when the player reports it
     * started.
     */
    private val State.playPausePressedUpdate get() = copy(isLoading = true, availableActions = emptyMap())
    private val State.continuousPopupDismissedUpdate get() = copy(continuousPopupInfo = null)
    /**
     * The progress is in seconds: 30 shows a time of 30 seconds and a label for 30000 ms.
     */
    private fun State.seekingUpdate(progress: Int) = copy(currentTime = Duration(progress.toLong()), timeLabel = getTimeLabel(progress * MILLIS))
    private fun State.finishSeekingUpdate(progress: Int, continuousPopupVisible: Boolean) =
        seekingUpdate(progress).copy(continuousPopupInfo = if (continuousPopupVisible) nextVideoInfo else null)
    /**
     * Back to IDLE with no error, ready for the retry or cast disconnect that follows.
     */
    private val State.errorButtonPressedUpdate get() = copy(playbackState = PlaybackState.IDLE, errorType = null)

    /**
     * Requests the glue cannot fulfil itself and hands to actionCallback.
     */
    sealed class Action {
        // Carries the current selection and every track so the host can offer a choice.
        class Subtitle(val selectedTextTrack: TextTrack?, val availableTextTracks: List<TextTrack>) : Action()

        object StartPlayback : Action()
        // Position to start from, in milliseconds: 0 after the video ended, the adapter's position
        // after an error.
        class RestartPlayback(val initialTimeCode: Long) : Action()
        object SkipNext : Action()
        object SkipPrevious : Action()
        object FullScreen : Action()
        object AdTapped : Action()
        object PlaybackSettings : Action()
    }

    /**
     * Supplied by the host; read each time availableActions is built and when a video finishes.
     */
    interface MediaInfoProvider {
        fun hasNextMedia(): Boolean
        fun hasPreviousMedia(): Boolean
        fun isTrailer(): Boolean
    }

    companion object {
        /**
         * Milliseconds per second, used to turn player positions into seconds and seek progress
         * into positions.
         */
        private const val MILLIS: Long = 1000
        /**
         * Read from the application context only on first use.
         */
        private val timeSeparator: String by lazy {
            VHXApplication.context.getString(R.string.video_player_duration_separator)
        }
    }
}
