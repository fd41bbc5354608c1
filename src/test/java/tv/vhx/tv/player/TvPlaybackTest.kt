package tv.vhx.tv.player

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow.ClosedCaptioningAction
import androidx.leanback.widget.PlaybackControlsRow.FastForwardAction
import androidx.leanback.widget.PlaybackControlsRow.MultiAction
import androidx.leanback.widget.PlaybackControlsRow.PlayPauseAction
import androidx.leanback.widget.PlaybackControlsRow.RewindAction
import androidx.leanback.widget.PlaybackControlsRow.SkipNextAction
import androidx.leanback.widget.PlaybackControlsRow.SkipPreviousAction
import androidx.test.core.app.ApplicationProvider
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttVideoInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import android.widget.TextView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.details.TvDetailsActivity
import tv.vhx.stubs.StandInApiServer
import tv.vhx.testing.StandInServer
import tv.vhx.testing.await
import tv.vhx.video.playback.preferences.PlaybackSpeed
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvPlaybackTest {
    /**
     * Assigned in setUp from StandInServer.use.
     */
    private lateinit var server: StandInApiServer
    /**
     * Holds the controller from the latest open, so a test can drive the activity's later
     * lifecycle steps.
     */
    private lateinit var controller: ActivityController<TvPlaybackActivity>

    @Before
    fun setUp() {
        server = StandInServer.use()
        // Each test plays as a freshly signed-up customer who has been granted a subscription.
        server.grantSubscription(StandInServer.signUp())
    }

    /**
     * index must be a valid position in videoIds, or videoIds[index] throws. live comes after the
     * vararg, so callers must pass it by name.
     */
    private fun open(index: Int, vararg videoIds: Long, live: Boolean = false): TvPlaybackFragment {
        val intent = Intent(ApplicationProvider.getApplicationContext(), TvPlaybackActivity::class.java)
            .putExtra(TvPlaybackActivity.EXTRA_VIDEO_IDS, videoIds).putExtra(TvPlaybackActivity.EXTRA_INDEX, index)
            .putExtra(TvPlaybackActivity.EXTRA_LIVE, live)
        controller = Robolectric.buildActivity(TvPlaybackActivity::class.java, intent).setup()
        // single() requires the playback fragment to be the only one in the activity.
        return (controller.get().supportFragmentManager.fragments.single() as TvPlaybackFragment).also { awaitVideo(it, videoIds[index]) }
    }

    private fun awaitVideo(fragment: TvPlaybackFragment, videoId: Long) {
        await { fragment.glue.playbackInfo?.videoId == videoId }
        assertEquals(videoId, fragment.glue.playbackInfo?.videoId)
    }

    /**
     * Advances Robolectric's main-looper clock and runs the tasks that fall due in that span, with
     * no real waiting.
     */
    private fun elapse(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    private val TvPlaybackFragment.primary get() = glue.controlsRow.primaryActionsAdapter as ArrayObjectAdapter
    private val TvPlaybackFragment.secondary get() = glue.controlsRow.secondaryActionsAdapter as ArrayObjectAdapter
    private fun ArrayObjectAdapter.items() = (0 until size()).map { get(it) }
    /**
     * Requires the action to have an icon; any alpha below 255 counts as disabled.
     */
    private fun enabled(action: Any) = (action as androidx.leanback.widget.Action).icon.alpha == 255

    @Test
    fun playsWithActionsInOrderSkipPreviousRestartsOrGoesBackAndSubtitlesToggle() {
        // Starts at the middle of three videos, so both a previous and a next video exist.
        val player = open(1, 1001L, 1002L, 1004L)
        // Comparing the classes as a list also checks their order.
        assertEquals(listOf(SkipPreviousAction::class, RewindAction::class, PlayPauseAction::class, FastForwardAction::class, SkipNextAction::class),
            player.primary.items().map { it::class })
        assertTrue(player.glue.isPlaying)

        // past 10 s skip previous restarts the video, before it goes back to the previous one
        elapse(12)
        // At 12 s the first press only sets the position to 0. The second press, made at 0, loads
        // 1001.
        player.glue.onActionClicked(player.primary.get(0) as SkipPreviousAction)
        assertEquals(0L, player.glue.currentPosition)
        player.glue.onActionClicked(player.primary.get(0) as SkipPreviousAction)
        awaitVideo(player, 1001L)

        // 1001 has one text track: the action is shown, off until a track is chosen, and the choice is kept
        val subtitles = player.secondary.items().filterIsInstance<ClosedCaptioningAction>().single()
        // For this MultiAction, index 0 means off and 1 means on.
        assertEquals(0, subtitles.index)
        player.glue.selectTextTrack(0)
        assertEquals(1, subtitles.index)
        // Choosing track 0 stores its id, en, for video 1001.
        assertEquals("en", VHXApplication.preferences.getTextTrackId(1001L, player.glue.textTracks!!, null))
        player.glue.selectTextTrack(-1)
        assertEquals(0, subtitles.index)
        // After -1 the stored choice reads back as null, even with track 0 passed as the last
        // argument.
        assertNull(VHXApplication.preferences.getTextTrackId(1001L, player.glue.textTracks!!, player.glue.textTracks!![0]))

        // 1004 has no text track: no subtitles action
        player.onNextMediaAction()
        // Each onNextMediaAction moves one video along the list, first to 1002 and then to 1004.
        awaitVideo(player, 1002L)
        player.onNextMediaAction()
        awaitVideo(player, 1004L)
        assertTrue(player.secondary.items().none { it is ClosedCaptioningAction })
    }

    @Test
    fun playAfterTheEndRestartsAndLeavingDoesNotCrash() {
        // Video 1010 must reach its end within 95 s of clock, which stops playback.
        val player = open(0, 1010L)
        elapse(95)
        assertFalse(player.glue.isPlaying)
        // Play after the end starts again from 0, so one second later the position is 1000 ms.
        player.glue.play()
        elapse(1)
        assertTrue(player.glue.isPlaying)
        assertEquals(1000L, player.glue.currentPosition)

        // Back finishes the activity; destroying it detaches the glue from its host.
        player.requireActivity().onBackPressedDispatcher.onBackPressed()
        assertTrue(player.requireActivity().isFinishing)
        // Pausing, stopping and destroying the activity after Back must not throw.
        controller.pause().stop().destroy()
    }

    @Test
    fun playOnTvDetailsOpensThePlayerWithTheSeasonAsPlaylist() {
        val details = Robolectric.buildActivity(TvDetailsActivity::class.java,
            TvDetailsActivity.detailsIntent(ApplicationProvider.getApplicationContext(), 1002, true)).setup().get()
        // The Play button may not exist until the details have loaded, so each pass looks it up
        // again.
        fun playButton() = details.window.decorView.touchables.firstOrNull { (it as? TextView)?.text == details.getString(R.string.tv_details_play) }
        var started: Intent? = null
        // The loop polls by hand instead of using await, because each pass must also click and
        // then pop nextStartedActivity. It gives up after 10 s.
        val deadline = System.currentTimeMillis() + 10_000
        while (started == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            playButton()?.performClick()
            started = shadowOf(details).nextStartedActivity
            Thread.sleep(20)
        }
        // The player is built from the exact intent the details screen started, so its playlist
        // comes from there.
        val player = Robolectric.buildActivity(TvPlaybackActivity::class.java, started).setup().get()
            .supportFragmentManager.fragments.single() as TvPlaybackFragment
        awaitVideo(player, 1002L)
        // Video 1002 sits between other episodes of its season, so both a previous and a next
        // video exist.
        assertTrue(player.hasPreviousMedia() && player.hasNextMedia())
    }

    @Test
    fun speedChosenInThePickerIsSavedAndShown() {
        val player = open(0, 1002L)
        // The picker's item at FASTEST's ordinal is clicked, so the list positions follow the enum
        // order.
        player.onPlaybackSpeedAction()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(PlaybackSpeed.FASTEST.ordinal)

        assertEquals(PlaybackSpeed.FASTEST, VHXApplication.preferences.playbackSpeed)
        // The speed action is the only MultiAction that is not the subtitles action, and its index
        // matches the chosen speed's ordinal.
        assertEquals(PlaybackSpeed.FASTEST.ordinal, player.secondary.items().filterIsInstance<MultiAction>().single { it !is ClosedCaptioningAction }.index)
        // one tick of the player's clock: Robolectric may run a burst of frames that moves the clock on past some
        val start = player.glue.currentPosition
        // The clock moves by at most two 1 s steps, and a step is skipped if the position has
        // already moved; the check then expects exactly 2000 ms more than start.
        repeat(2) { if (player.glue.currentPosition == start) elapse(1) }
        assertEquals(start + 2_000, player.glue.currentPosition)
    }

    @Test
    fun preRollAdDisablesTheActionsUntilItEnds() {
        // Opening 1003 at index 1 must begin with an ad.
        val player = open(1, 1002L, 1003L, 1004L)
        assertTrue(player.glue.isDisplayingAd)
        // Play/pause is left out of the check; every other primary and secondary action must be
        // dimmed while the ad shows.
        val transport = player.primary.items().filter { it !is PlayPauseAction } + player.secondary.items()
        assertTrue(transport.none(::enabled))

        // Five seconds of clock end the ad, after which all of those actions are enabled again.
        elapse(5)
        assertFalse(player.glue.isDisplayingAd)
        assertTrue(transport.all(::enabled))

        // after an ad before a video of unknown length, seeking stays off
        player.glue.startPlayback(OttVideoInfo(1003L)) { setVideoDuration(Duration.UNKNOWN) }
        // Restarting 1003 with an unknown duration brings another ad, and the test waits for it.
        await { player.glue.isDisplayingAd }
        elapse(5)
        // Both must be false: the ad is over, and seeking is still off.
        assertFalse(player.glue.isDisplayingAd || player.glue.isSeekEnabled)
    }

    @Test
    fun liveVideoCannotBeSought() {
        // Video 1008 is opened with the live extra set.
        val player = open(0, 1008L, live = true)
        assertTrue(player.glue.playbackInfo!!.isLive)
        assertFalse(player.glue.isSeekEnabled)
        // Indices 1 and 3 hold rewind and fast forward, following the order checked in the first
        // test.
        assertFalse(enabled(player.primary.get(1)))
        assertFalse(enabled(player.primary.get(3)))
    }
}
