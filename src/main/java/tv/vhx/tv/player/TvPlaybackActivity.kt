/*
 * Hosts the TV player. The activity adds a playback fragment once, and that fragment reads the
 * video id list, start index and live flag from the activity's intent. The fragment drives a
 * control glue over a TvPlayerAdapter and steps through the list on previous and next. It answers
 * the glue's actions with dialogs for subtitles and speed. A centered message over the controls
 * shows errors and live events that have not started. The glue's loads are gathered in one
 * CompositeDisposable, which is cleared on destroy.
 */
package tv.vhx.tv.player

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.video.playback.preferences.PlaybackSpeed

/** The TV player: plays [EXTRA_VIDEO_IDS] from [EXTRA_INDEX]; [EXTRA_LIVE] marks a live video. */
class TvPlaybackActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // existing fragment, and adding another here would stack a second player.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, TvPlaybackFragment()).commitNow()
        }
    }

    companion object {
        const val EXTRA_VIDEO_IDS = "video_ids"
        const val EXTRA_INDEX = "index"
        const val EXTRA_LIVE = "live"
    }
}

class TvPlaybackFragment : PlaybackSupportFragment(), TvPlaybackControlGlue.Listener, TvPlayerAdapter.InfoProvider {
    lateinit var glue: TvPlaybackControlGlue
        private set
    private lateinit var videoIds: LongArray
    private var index = 0
    private var message: TextView? = null
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = requireActivity().intent
        videoIds = intent.getLongArrayExtra(TvPlaybackActivity.EXTRA_VIDEO_IDS) ?: longArrayOf()
        index = intent.getIntExtra(TvPlaybackActivity.EXTRA_INDEX, 0)
        // The adapter gets this fragment as its InfoProvider, so the controls can ask
        // hasPreviousMedia and hasNextMedia about the list position.
        glue = TvPlaybackControlGlue(FrameLayout(requireContext()), this, TvPlayerAdapter(this))
        glue.host = PlaybackSupportFragmentGlueHost(this)
        // Only the first video gets the live flag from the intent; videos reached through previous
        // or next start with isLive false.
        start(intent.getBooleanExtra(TvPlaybackActivity.EXTRA_LIVE, false))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply {
            addView(super.onCreateView(inflater, this, savedInstanceState))
            message = TextView(context).apply {
                gravity = Gravity.CENTER
                textSize = 24f
                visibility = View.GONE
            }
            addView(message, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }

    private fun start(isLive: Boolean = false) {
        glue.startPlayback(OttVideoInfo(videoIds[index], isLive)).addTo(disposables)
    }

    override fun onPause() {
        super.onPause()
        glue.savePositionAndStopPlayback()
    }

    override fun onResume() {
        super.onResume()
        // restorePositionAndStartPlayback may return null, and then there is no disposable to
        // track.
        glue.restorePositionAndStartPlayback()?.addTo(disposables)
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    override fun hasPreviousMedia() = index > 0

    override fun hasNextMedia() = index < videoIds.lastIndex

    override fun onPreviousMediaAction() {
        // index moves only within bounds before start() replaces the current video. For example,
        // with 3 videos, next at index 2 leaves it at 2 and does nothing.
        if (hasPreviousMedia()) { index--; start() }
    }

    override fun onNextMediaAction() {
        if (hasNextMedia()) { index++; start() }
    }

    override fun onSubtitlesAction() {
        val tracks = glue.textTracks ?: return
        // Entry 0 is the off choice, so which - 1 maps the pick to a track index, and off becomes
        // -1.
        val labels = listOf(getString(R.string.tv_player_subtitles_off)) + tracks.map { it.label.orEmpty() }
        AlertDialog.Builder(requireContext())
            .setItems(labels.toTypedArray()) { _, which -> glue.selectTextTrack(which - 1) }
            .show()
    }

    override fun onPlaybackSpeedAction() {
        // The chosen speed is saved to preferences as well as applied to the current player.
        val speeds = PlaybackSpeed.values()
        AlertDialog.Builder(requireContext())
            .setItems(speeds.map { getString(it.nameRes) }.toTypedArray()) { _, which ->
                VHXApplication.preferences.playbackSpeed = speeds[which]
                glue.setPlaybackSpeed(speeds[which].value)
            }
            .show()
    }

    override fun onShouldShowLiveNotStartedMessage(show: Boolean) = showMessage(if (show) getString(R.string.tv_player_live_not_started) else null)

    /**
     * Every error shows the same generic message, and the exception itself is not displayed.
     */
    override fun onError(exception: Exception) = showMessage(getString(R.string.tv_player_error))

    /**
     * A null text hides the overlay. message is null until the view is created, so calls before
     * that change nothing.
     */
    private fun showMessage(text: String?) {
        message?.text = text
        message?.visibility = if (text == null) View.GONE else View.VISIBLE
    }
}
