/*
 * Builds every view in code. These are a video surface, a bottom-aligned HUD (title, message,
 * continuous-play popup, seek row and button row), a centred spinner and an error view on top.
 * render copies a State onto these views. User input goes straight to the PlayerControlsListener.
 * PlayerActivity hands the public surface and media route button to the glue.
 */
package tv.vhx.video.player

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.mediarouter.app.MediaRouteButton
import com.valrebex.player.ott.models.video.Duration
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.video.VideoErrorView
import tv.vhx.video.player.PlayerAdapter.Action

/** The phone player screen, drawn from a State. */
class PlayerView(context: Context, private val listener: PlayerControlsListener) : FrameLayout(context) {

    /**
     * The defaults describe a player that is still loading: spinner and HUD shown, seeking
     * disabled and no actions. In availableActions, a key shows its button and a true value
     * enables and highlights it.
     */
    data class State(
        val playbackState: PlaybackState = PlaybackState.IDLE,
        val isLoading: Boolean = true,
        val showHUD: Boolean = true,
        val availableActions: Map<Action, Boolean> = emptyMap(),
        val isSeekEnabled: Boolean = false,
        val videoDuration: Duration = Duration.UNKNOWN,
        val currentTime: Duration = Duration(0),
        val timeLabel: String = "",
        val continuousPopupInfo: ContinuousPopupInfo? = null,
        val isDisplayingAd: Boolean = false,
        val isFullscreen: Boolean = false,
        val title: String? = null,
        val message: String? = null,
        val errorType: VideoErrorView.ErrorType? = null,
    )

    enum class PlaybackState { IDLE, READY, PLAYING, PAUSED, ENDED, ERROR }

    val surface = FrameLayout(context)
    /**
     * Exists only when the app has a cast manager; row skips it when null.
     */
    val mediaRouteButton = VHXApplication.castManager?.let { MediaRouteButton(context) }
    val timeLabel = TextView(context)
    val popupText = TextView(context)
    private val seekBar = SeekBar(context)
    private val title = TextView(context)
    private val message = TextView(context)
    private val loading = ProgressBar(context)
    private val errorView = VideoErrorView(context)
    private val popup = row(
        popupText,
        button(R.string.video_player_continuous_play_button) { listener.onContinuousPopupPressed() },
        button(R.string.video_player_continuous_dismiss_button) { listener.onContinuousPopupDismissPressed() },
    )
    /**
     * linkedMapOf keeps this order, which is the left-to-right order of the button row.
     */
    val buttons = linkedMapOf(
        Action.SkipPrevious to button(R.string.video_player_previous_button) { listener.onSkipPreviousPressed() },
        Action.Rewind to button(R.string.video_player_rewind_button) { listener.onBackwardPressed() },
        Action.PlayPause to button(R.string.video_player_play_button) { listener.onPlayPausePressed() },
        Action.Forward to button(R.string.video_player_forward_button) { listener.onForwardPressed() },
        Action.SkipNext to button(R.string.video_player_next_button) { listener.onSkipNextPressed() },
        Action.Subtitles to button(R.string.video_player_subtitles_button) { listener.onSubtitlePressed() },
        Action.FullScreen to button(R.string.video_player_fullscreen_button) { listener.onFullScreenPressed() },
    )
    private val hud = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.BOTTOM
        addView(title)
        addView(message)
        addView(popup)
        // The seek bar is inserted before the time label with zero width and weight 1, so it takes
        // all the width the label leaves.
        addView(row(timeLabel).apply { addView(seekBar, 0, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) })
        addView(row(*buttons.values.toTypedArray(), mediaRouteButton))
    }

    init {
        setBackgroundColor(Color.BLACK)
        // Views added later draw on top: the HUD over the surface, then the spinner and the error
        // view over both.
        addView(surface)
        addView(hud)
        addView(loading, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(errorView)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags are reported, so render setting progress does not come back as a
                // seek.
                if (fromUser) listener.onSeeking(progress)
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            // Reports the final position when the finger lifts.
            override fun onStopTrackingTouch(bar: SeekBar) = listener.onFinishSeeking(bar.progress)
        })
    }

    fun render(state: State) {
        hud.isVisible = state.showHUD
        title.text = state.title
        message.text = state.message
        // The message line is hidden when there is no message.
        message.isVisible = state.message != null
        loading.isVisible = state.isLoading
        errorView.show(state.errorType, listener::onErrorButtonPressed)
        popup.isVisible = state.continuousPopupInfo != null
        state.continuousPopupInfo?.let {
            popupText.text = context.getString(R.string.video_player_continuous_popup_text, it.nextVideo.title, it.remainingSeconds)
        }
        seekBar.isEnabled = state.isSeekEnabled
        // The seek bar works in whole seconds. A 600 s duration with a current time of 42 s gives
        // max 600 and progress 42. A negative duration clamps to 0.
        seekBar.max = state.videoDuration.seconds.toInt().coerceAtLeast(0)
        seekBar.progress = state.currentTime.seconds.toInt()
        timeLabel.text = state.timeLabel
        // A button whose action has no key is hidden. A key mapped to false leaves the button
        // visible but disabled, except Subtitles.
        buttons.forEach { (action, button) ->
            button.isVisible = action in state.availableActions
            // Subtitles stay pressable; their flag tells whether a track is on.
            button.isEnabled = state.availableActions[action] == true || action == Action.Subtitles
            button.isActivated = state.availableActions[action] == true
        }
        // The play-pause button reads Pause only while PLAYING; every other state shows Play.
        buttons[Action.PlayPause]?.setText(
            if (state.playbackState == PlaybackState.PLAYING) R.string.video_player_pause_button else R.string.video_player_play_button
        )
        // The cast button exists only with a cast manager and is shown when ChromeCast is offered.
        mediaRouteButton?.isVisible = Action.ChromeCast in state.availableActions
    }

    private fun button(@StringRes label: Int, onClick: () -> Unit) =
        Button(context).apply { setText(label); setOnClickListener { onClick() } }

    /**
     * Null views are skipped, which lets the absent media route button pass through.
     */
    private fun row(vararg views: View?) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        views.filterNotNull().forEach(::addView)
    }
}
