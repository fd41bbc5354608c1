/*
 * Connects a Leanback transport control row to a TvPlayerAdapter for TV video playback. Player
 * events come in through an adapter callback and go either to the base glue's update handlers or
 * out to the Listener. The glue keeps each control's enabled state in step with ad playback, live
 * status, the prepared state and whether neighbouring media exist; disabled actions are dimmed
 * rather than removed. The subtitles and playback-speed toggles sit in the secondary row and are
 * refreshed by hand whenever their index changes. savePositionAndStopPlayback records a position
 * that restorePositionAndStartPlayback feeds back through startPlayback, which clears it once
 * used.
 */
package tv.vhx.tv.player

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.media.PlayerAdapter
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow.ClosedCaptioningAction
import androidx.leanback.widget.PlaybackControlsRow.FastForwardAction
import androidx.leanback.widget.PlaybackControlsRow.MultiAction
import androidx.leanback.widget.PlaybackControlsRow.RewindAction
import androidx.leanback.widget.PlaybackControlsRow.SkipNextAction
import androidx.leanback.widget.PlaybackControlsRow.SkipPreviousAction
import androidx.leanback.widget.PlaybackRowPresenter
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.RowPresenter
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.extension.debugLog
import tv.vhx.util.Branded
import tv.vhx.video.playback.preferences.PlaybackSpeed

/**
 * The glue registers itself as the adapter's callback in init, so one adapter should back only one
 * glue at a time.
 */
class TvPlaybackControlGlue(playerContainer: FrameLayout, val listener: TvPlaybackControlGlue.Listener, val playerAdapter: TvPlayerAdapter) : PlaybackTransportControlGlue<TvPlayerAdapter>(playerContainer.context, playerAdapter) {

    /**
     * Receives the actions and events the glue does not handle itself: media navigation, the
     * subtitle and speed pickers, the live-not-started message and player errors.
     */
    interface Listener {
        fun onPreviousMediaAction()
        fun onNextMediaAction()
        fun onSubtitlesAction()
        fun onPlaybackSpeedAction()
        fun onShouldShowLiveNotStartedMessage(show: Boolean)
        fun onError(exception: Exception)
    }

    companion object {
        /**
         * Milliseconds, compared with currentPosition; during the first 10 s, "previous" moves to
         * the previous media instead of restarting the current one.
         */
        private const val MINIMUM_TIME_TO_SKIP_TO_PREVIOUS = 10000L
    }

    val playbackInfo: PlaybackInfo?
        get() = playerAdapter.playbackInfo

    val textTracks: List<TextTrack>?
        get() = playerAdapter.textTracks

    private val skipPreviousAction: SkipPreviousAction = SkipPreviousAction(context)
    private val rewindAction: RewindAction = RewindAction(context)
    private val fastForwardAction: FastForwardAction = FastForwardAction(context)
    private val skipNextAction: SkipNextAction = SkipNextAction(context)
    /**
     * The remote's captions key is mapped to this action, and onKey resolves it through
     * getActionForKeyCode.
     */
    private val subtitlesAction: ClosedCaptioningAction = ClosedCaptioningAction(context, VHXApplication.getColor(Branded.focusColor)).apply {
        addKeyCode(KeyEvent.KEYCODE_CAPTIONS)
    }
    /**
     * Has one drawable and one label per PlaybackSpeed value in the same order, so
     * PlaybackSpeed.indexOf gives the index whose icon matches a speed; it starts from the saved
     * preference.
     */
    private val playbackSpeedAction: MultiAction = object: MultiAction(R.drawable.tv_playback_speed_icon) {
        init {
            val context = this@TvPlaybackControlGlue.context
            
            setDrawables(PlaybackSpeed.values().map { playbackSpeed ->
                context.getDrawable(playbackSpeed.drawableRes)
            }.toTypedArray())
            
            setLabels(PlaybackSpeed.values().map { playbackSpeed ->
                context.getString(playbackSpeed.nameRes)
            }.toTypedArray())
            
            setIndex(PlaybackSpeed.indexOf(VHXApplication.preferences.playbackSpeed.value))
        }
    }

    /**
     * Written by savePositionAndStopPlayback and consumed and cleared by startPlayback.
     */
    private var restartPositionInSecs: Long? = null
    /**
     * The last video actually handed to the adapter, which restorePositionAndStartPlayback
     * replays.
     */
    private var currentVideoInfo: OttVideoInfo? = null

    private val adapterCallback: TvPlayerAdapter.Callback = object: TvPlayerAdapter.Callback {
        override fun onPlayStateChanged(adapter: PlayerAdapter?) {
            onPlayStateChanged()
        }

        override fun onCurrentPositionChanged(adapter: PlayerAdapter?) {
            onUpdateProgress()
        }

        override fun onBufferedPositionChanged(adapter: PlayerAdapter?) {
            onUpdateBufferedProgress()
        }

        override fun onDurationChanged(adapter: PlayerAdapter?) {
            onUpdateDuration()
        }

        override fun onPlayCompleted(adapter: PlayerAdapter?) {
            onPlayCompleted()
        }

        override fun onPreparedStateChanged(adapter: PlayerAdapter?) {
            onPreparedStateChanged()
        }

        override fun onBufferingStateChanged(adapter: PlayerAdapter?, start: Boolean) {
            // Buffering bypasses the base glue and goes straight to the host's player callback.
            host?.playerCallback?.onBufferingStateChanged(start)
        }

        override fun onMetadataChanged(adapter: PlayerAdapter?) {
            onMetadataChanged()
        }

        // Removing the seek provider and turning off seeking stops scrubbing inside an ad; every
        // transport and speed action is dimmed, while the subtitles toggle is left as it is.
        override fun onAdStarted(playerAdapter: TvPlayerAdapter) {
            setSeekProvider(null)
            isSeekEnabled = false

            listOf(skipPreviousAction, rewindAction, fastForwardAction, skipNextAction, playbackSpeedAction).forEach {
                setEnabled(it, false)
            }
        }

        override fun onAdFinished(playerAdapter: TvPlayerAdapter) {
            // Seeking comes back by the prepared state's rule: not for live content or an unknown
            // duration.
            onPreparedStateChanged()

            // A null isLive counts as not live here, so these are enabled; rewind and fastForward
            // still check isSeekEnabled before doing anything.
            listOf(rewindAction, fastForwardAction, playbackSpeedAction).forEach {
                setEnabled(it, playbackInfo?.isLive != true)
            }

            setEnabled(skipPreviousAction, playerAdapter.infoProvider.hasPreviousMedia())
            setEnabled(skipNextAction, playerAdapter.infoProvider.hasNextMedia())
        }

        override fun onSubtitlesAvailable(playerAdapter: TvPlayerAdapter) {
            // Nothing is done before the controls row and its secondary adapter exist.
            val adapter = secondaryActionsAdapter ?: return

            // With no text tracks, the caption toggle is taken out of the row rather than dimmed.
            if (playerAdapter.textTracks == null || playerAdapter.textTracks?.isEmpty() == true) {
                adapter.remove(subtitlesAction)
            } else {
                // The first closed-caption track is the fallback the preferences lookup may choose
                // when nothing is saved for this video.
                val foundDefaultCcTrack = playerAdapter.textTracks?.firstOrNull { textTrack ->
                    textTrack.isClosedCaption
                }

                // Null when there is no playbackInfo, which the adapter and the toggle then treat
                // as captions off.
                val selectedTextTrackId = playerAdapter.playbackInfo?.let { playbackInfo ->
                    VHXApplication.preferences.getTextTrackId(playbackInfo.videoId,
                            playbackInfo.textTracks, foundDefaultCcTrack)
                }

                playerAdapter.setSelectedTextTrackId(selectedTextTrackId)
                // Index 0 is the "off" icon and index 1 the "on" icon.
                subtitlesAction.index = if (selectedTextTrackId == null) 0 else 1
                if (adapter.indexOf(subtitlesAction) == -1) {
                    adapter.add(0, subtitlesAction)
                } else {
                    // Already in the row: refreshed by hand for the new icon to show.
                    adapter.notifyArrayItemRangeChanged(adapter.indexOf(subtitlesAction), 1)
                }

            }
        }

        override fun onShouldShowLiveNotStartedMessage(playerAdapter: TvPlayerAdapter, show: Boolean) {
            listener.onShouldShowLiveNotStartedMessage(show)
        }

        override fun onGoToPreviousMediaPressed(playerAdapter: TvPlayerAdapter) {
            if (isEnabled(skipPreviousAction)) {
                // Within the first 10 s, or when liveness is true or unknown, this asks for the
                // previous media; otherwise it restarts the current item. For example, at 4000 ms
                // it goes back a video, while at 25000 ms on VOD it seeks to 0.
                if (currentPosition < MINIMUM_TIME_TO_SKIP_TO_PREVIOUS || playbackInfo?.isLive != false) {
                    listener.onPreviousMediaAction()
                } else {
                    seekTo(0)
                }
            }
        }

        override fun onGoToNextMediaPressed(playerAdapter: TvPlayerAdapter) {
            if (isEnabled(skipNextAction)) {
                listener.onNextMediaAction()
            }
        }

        override fun onError(exception: Exception) {
            listener.onError(exception)
        }

    }

    /**
     * Replaced each time the prepared-state logic enables seeking with a positive duration.
     */
    private var currentSeekProvider: TvPlaybackSeekProvider? = null

    /**
     * Null when there is no controls row yet or its adapter is not an ArrayObjectAdapter.
     */
    private val primaryActionsAdapter: ArrayObjectAdapter?
        @Suppress("UNCHECKED_CAST")
        get() = controlsRow?.primaryActionsAdapter as? ArrayObjectAdapter

    private val secondaryActionsAdapter: ArrayObjectAdapter?
        @Suppress("UNCHECKED_CAST")
        get() = controlsRow?.secondaryActionsAdapter as? ArrayObjectAdapter

    val isDisplayingAd: Boolean
        get() = playerAdapter.isDisplayingAd

    /**
     * Puts default focus on the middle action (play/pause, given the primary order), and shows the
     * glue's title and subtitle in the description area.
     */
    inner class CenteredFocusPlaybackTransportRowPresenter : PlaybackTransportRowPresenter() {
        init {
            // Make the control bar focus its middle action by default
            try {
                // javaClass is this inner class, so its superclass is
                // PlaybackTransportRowPresenter, which declares the private controls presenter
                // field.
                val fieldPlaybackControlsPresenter = javaClass.superclass.getDeclaredField(
                        "mPlaybackControlsPresenter").apply {
                    isAccessible = true
                }
                val clazz = Class.forName("androidx.leanback.widget.ControlBarPresenter")
                val method = clazz.getDeclaredMethod("setDefaultFocusToMiddle",
                        java.lang.Boolean.TYPE)
                method.isAccessible = true

                method.invoke(fieldPlaybackControlsPresenter.get(this), true)
            } catch (e: Exception) {
                // If reflection fails, the row keeps Leanback's default focus and playback is
                // unaffected.
                debugLog("Unable to center focus", e)
            }

            val descriptionPresenter = object : AbstractDetailsDescriptionPresenter() {
                override fun onBindDescription(vh: AbstractDetailsDescriptionPresenter.ViewHolder, item: Any) {
                    // Read from the glue at bind time, so the text follows the adapter's current
                    // playbackInfo.
                    vh.title.text = this@TvPlaybackControlGlue.title
                    vh.subtitle.text = this@TvPlaybackControlGlue.subtitle
                }
            }
            setDescriptionPresenter(descriptionPresenter)
        }

        override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
            super.onBindRowViewHolder(vh, item)
            // The progress bar and times mean nothing for live streams; the else branch restores
            // them because view holders can be rebound for VOD, and an unknown isLive shows them.
            if (playbackInfo?.isLive == true) {
                vh.view.findViewById<View>(R.id.playback_progress)?.visibility = View.GONE
                vh.view.findViewById<View>(R.id.current_time)?.visibility = View.GONE
                vh.view.findViewById<View>(R.id.total_time)?.visibility = View.GONE
                vh.view.findViewById<View>(R.id.separate_time)?.visibility = View.GONE
            } else {
                vh.view.findViewById<View>(R.id.playback_progress)?.visibility = View.VISIBLE
                vh.view.findViewById<View>(R.id.current_time)?.visibility = View.VISIBLE
                vh.view.findViewById<View>(R.id.total_time)?.visibility = View.VISIBLE
                vh.view.findViewById<View>(R.id.separate_time)?.visibility = View.VISIBLE
            }
            // Routes key events to the glue's onKey so mapped keys such as captions reach their
            // actions.
            vh.setOnKeyListener(this@TvPlaybackControlGlue)
        }

        override fun onUnbindRowViewHolder(vh: RowPresenter.ViewHolder) {
            super.onUnbindRowViewHolder(vh)
            // Removed so an unbound view holder stops sending keys to this glue.
            vh.setOnKeyListener(null)
        }
    }

    init {
        // The callback is installed before the saved speed is applied, so the adapter's events
        // reach this glue from the start.
        playerAdapter.setCallback(adapterCallback)
        playerAdapter.setPlaybackSpeed(VHXApplication.preferences.playbackSpeed.value)
    }

    /**
     * While an ad plays, progress, action states and seeking are all frozen in the state
     * onAdStarted left.
     */
    override fun onUpdateProgress() {
        if (!playerAdapter.isDisplayingAd) {
            super.onUpdateProgress()

            // Skip previous is dimmed only when there is no previous media and it would navigate
            // rather than restart. For example, at 30 s on VOD with no previous item it stays
            // enabled to restart; at 5 s it is dimmed.
            val shouldDisableSkipPrevious = (currentPosition <= MINIMUM_TIME_TO_SKIP_TO_PREVIOUS || playbackInfo?.isLive != false) && !playerAdapter.infoProvider.hasPreviousMedia()
            setEnabled(skipPreviousAction, !shouldDisableSkipPrevious)
            setEnabled(skipNextAction, playerAdapter.infoProvider.hasNextMedia())

            // The duration can arrive after preparation; once it becomes positive, the
            // prepared-state logic runs again to turn seeking on.
            if (!isSeekEnabled && playerAdapter.duration > 0) {
                onPreparedStateChanged()
            }
        }
    }

    override fun onPreparedStateChanged() {
        super.onPreparedStateChanged()

        if (playerAdapter.isPrepared) {
            // Seeking needs isLive explicitly false, so a null playbackInfo keeps it off, and a
            // positive duration.
            isSeekEnabled = playbackInfo?.isLive == false && playerAdapter.duration > 0

            if (isSeekEnabled) {
                // A new provider is built for the current duration and replaces any earlier one.
                currentSeekProvider = TvPlaybackSeekProvider(playerAdapter.duration)
                setSeekProvider(currentSeekProvider)
            } else {
                setSeekProvider(null)
            }

            setEnabled(rewindAction, isSeekEnabled)
            setEnabled(fastForwardAction, isSeekEnabled)
            setEnabled(skipPreviousAction, playerAdapter.infoProvider.hasPreviousMedia())
            setEnabled(skipNextAction, playerAdapter.infoProvider.hasNextMedia())
        } else {
            // Before preparation, all four transport actions are dimmed; the subtitle and speed
            // toggles are not touched.
            isSeekEnabled = false
            setSeekProvider(null)
            setEnabled(skipPreviousAction, false)
            setEnabled(rewindAction, false)
            setEnabled(fastForwardAction, false)
            setEnabled(skipNextAction, false)
        }
    }

    override fun getTitle(): CharSequence? {
        return playerAdapter.playbackInfo?.videoTitle
    }

    override fun getSubtitle(): CharSequence? {
        return playerAdapter.playbackInfo?.videoDescription
    }

    override fun onCreateRowPresenter(): PlaybackRowPresenter {
        return CenteredFocusPlaybackTransportRowPresenter()
    }

    /**
     * Gives the order skip previous, rewind, the base play/pause, fast forward, skip next, which
     * puts play/pause in the middle where the presenter places focus.
     */
    override fun onCreatePrimaryActions(primaryActionsAdapter: ArrayObjectAdapter?) {
        if (primaryActionsAdapter != null) {
            primaryActionsAdapter.add(skipPreviousAction)
            primaryActionsAdapter.add(rewindAction)

            super.onCreatePrimaryActions(primaryActionsAdapter)

            primaryActionsAdapter.add(fastForwardAction)
            primaryActionsAdapter.add(skipNextAction)
        }
    }

    override fun onDetachedFromHost() {
        super.onDetachedFromHost()
        // Unregisters every player callback attached to this glue once it leaves its host.
        playerCallbacks?.forEach { removePlayerCallback(it) }
    }

    /**
     * Dimmed actions and actions missing from both rows are ignored; play/pause, skip and anything
     * else unmatched fall through to the base glue.
     */
    override fun onActionClicked(action: Action?) {
        when {
            action == null || !isEnabled(action) -> {
                return
            }
            action == rewindAction -> {
                rewind()
            }
            action == fastForwardAction -> {
                fastForward()
            }
            action == subtitlesAction -> {
                listener.onSubtitlesAction()
            }
            action == playbackSpeedAction -> {
                listener.onPlaybackSpeedAction()
            }
            else -> {
                super.onActionClicked(action)
            }
        }
    }

    /**
     * A mapped key is consumed on both down and up but only fires on down, so one press triggers
     * the action once.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        val action = controlsRow?.getActionForKeyCode(keyCode)
        if (action != null) {
            if (event?.action == KeyEvent.ACTION_DOWN) {
                onActionClicked(action)
            }
            return true
        }
        return super.onKey(v, keyCode, event)
    }

    // Disabled actions are shown dimmed; the icon alpha doubles as the enabled flag
    private fun setEnabled(action: Action, enabled: Boolean) {
        // The icon is reassigned only on a real change, with alpha 80 of 255 (about 31%) meaning
        // disabled.
        if (isEnabled(action) != enabled) {
            val drawable = action.icon
            drawable.alpha = if (enabled) 255 else 80
            action.icon = drawable
        }
    }

    private fun isEnabled(action: Action): Boolean {
        // Enabled also requires the action to be in one of the rows, so a removed subtitles action
        // counts as disabled.
        if (action.icon.alpha != 255) {
            return false
        }

        primaryActionsAdapter?.let { primaryActionsAdapter ->
            if (primaryActionsAdapter.indexOf(action) >= 0) {
                return true
            }
        }

        secondaryActionsAdapter?.let { secondaryActionsAdapter ->
            if (secondaryActionsAdapter.indexOf(action) >= 0) {
                return true
            }
        }

        return false
    }

    /**
     * Gated by isSeekEnabled rather than the icon, so ads, live content and unknown durations
     * never seek.
     */
    fun rewind() {
        if (isSeekEnabled) {
            playerAdapter.rewind()
        }
    }

    fun fastForward() {
        if (isSeekEnabled) {
            playerAdapter.fastForward()
        }
    }

    /**
     * An index outside the track list gives a null id, which turns captions off and is saved that
     * way for this video; without playbackInfo or tracks, nothing changes.
     */
    fun selectTextTrack(index: Int) {
        playbackInfo?.let { playbackInfo ->
            val videoId = playbackInfo.videoId
            val textTracks = playerAdapter.textTracks ?: return
            val targetTrackId = textTracks.getOrNull(index)?.id

            VHXApplication.preferences.setTextTrackId(videoId, targetTrackId)
            playerAdapter.setSelectedTextTrackId(targetTrackId)

            subtitlesAction.index = if (targetTrackId == null) 0 else 1
            
            secondaryActionsAdapter?.let { secondaryActionsAdapter ->
                val indexOfSubtitlesAction = secondaryActionsAdapter.indexOf(subtitlesAction)
                if (indexOfSubtitlesAction > -1) {
                    secondaryActionsAdapter.notifyArrayItemRangeChanged(indexOfSubtitlesAction, 1)
                }
            }
        }
    }

    fun setPlaybackSpeed(speed: Float) {
        playerAdapter.setPlaybackSpeed(speed)
        // Moves the toggle to the icon for this speed; the preference itself is not written here.
        playbackSpeedAction.index = PlaybackSpeed.indexOf(speed)

        secondaryActionsAdapter?.let { secondaryActionsAdapter ->
            val indexOfAction = secondaryActionsAdapter.indexOf(playbackSpeedAction)
            // A notify is needed because changing a MultiAction index does not redraw the row by
            // itself.
            secondaryActionsAdapter.notifyArrayItemRangeChanged(indexOfAction, 1)
        }
    }

    fun startPlayback(ottVideoInfo: OttVideoInfo, block: (PlaybackInfo.Builder.() -> Unit)? = null): Disposable {
        // Without a saved position the callable yields null, which errors out and falls back to the given info
        return Single.fromCallable<OttVideoInfo> {
            // The copy carries a PlayState at the saved second, so playback resumes there; this
            // runs on the io scheduler and the subscriber runs on the main thread.
            restartPositionInSecs?.let { playerPositionInSec ->
                ottVideoInfo.copy(playState = PlayState(ottVideoInfo.id, playerPositionInSec))
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .onErrorReturn { ottVideoInfo }
                .subscribe { resolvedOttVideoInfo, _ ->
                    restartPositionInSecs = null
                    // The position is cleared once used, so a later startPlayback begins from the
                    // video's own play state.
                    currentVideoInfo = resolvedOttVideoInfo

                    // Live videos lose the speed toggle; for other videos it is added back at the
                    // end of the secondary row if it is missing.
                    if (resolvedOttVideoInfo.isLiveVideo) {
                        secondaryActionsAdapter?.remove(playbackSpeedAction)
                    } else {
                        if (secondaryActionsAdapter?.indexOf(playbackSpeedAction) == -1) {
                            secondaryActionsAdapter?.add(playbackSpeedAction)
                        }
                    }
                    
                    // The optional block goes through to the adapter, which uses it to adjust the
                    // PlaybackInfo builder; the caller owns the returned Disposable.
                    playerAdapter.startPlayback(resolvedOttVideoInfo, block)
                }
    }

    fun savePositionAndStopPlayback() {
        // Save position (used by restorePositionAndStartPlayback) and stop current player
        val currentPositionInSec = TimeUnit.MILLISECONDS.toSeconds(currentPosition)
        // A negative position is not saved, so an earlier saved value is kept; for example, 83500
        // ms is stored as 83 s.
        if (currentPositionInSec >= 0L) {
            restartPositionInSecs = currentPositionInSec
        }
        playerAdapter.stopPlayback()
    }

    fun restorePositionAndStartPlayback(): Disposable? {
        // Returns null, starting nothing, unless a video was started before and a position has
        // been saved since.
        return currentVideoInfo?.takeIf { restartPositionInSecs != null }?.let { ottVideoInfo ->
            startPlayback(ottVideoInfo)
        }
    }
}
