package tv.vhx.video.player

import android.content.Intent
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.testing.StandInServer
import tv.vhx.testing.await
import tv.vhx.video.VideoErrorView
import tv.vhx.video.player.PlayerAdapter.Action
import tv.vhx.video.player.PlayerView.PlaybackState
import java.time.Duration

/** The phone player on the renderer stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * A property initialiser, so use() runs for each new test instance before the test body.
     */
    private val server = StandInServer.use()

    private fun launch(videoId: Long): PlayerActivity = Robolectric.buildActivity(
        PlayerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_VIDEO_ID, videoId),
    ).setup().get()

    /**
     * takeIf turns a state that fails the condition into null, so await keeps polling; the state
     * that matches is returned for the assertions.
     */
    private fun PlayerActivity.waitFor(condition: (PlayerView.State) -> Boolean): PlayerView.State =
        await { playerViewState.value?.takeIf(condition) }

    /**
     * getValue throws if the view has no button for the action.
     */
    private fun PlayerActivity.press(action: Action) = playerView.buttons.getValue(action).performClick()

    /**
     * Adds 500 ms to the requested seconds; playFor(5), for example, idles the looper for 5500 ms.
     */
    private fun playFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 500))

    @Test
    fun playsPausesSeeksAndContinuesWithTheNextVideo() {
        server.grantSubscription(StandInServer.signUp())
        val activity = launch(1001)
        // Before playing, play/pause is the only action listed, and it is available.
        val ready = activity.waitFor { it.playbackState == PlaybackState.READY }
        assertEquals("Trailhead", ready.title)
        assertEquals(mapOf(Action.PlayPause to true), ready.availableActions)
        // The next video must be known before the test seeks near the end.
        activity.waitFor { activity.hasNextMedia() }

        activity.press(Action.PlayPause)
        assertEquals(PlaybackState.PLAYING, activity.playerViewState.value!!.playbackState)
        playFor(5)
        // Five seconds of clock move the label to 00:05 of 22:00.
        assertEquals("00:05 / 22:00", activity.playerView.timeLabel.text.toString())

        activity.press(Action.PlayPause)
        playFor(5)
        // While paused, five more seconds leave the time at 00:05.
        assertEquals(PlaybackState.PAUSED, activity.playerViewState.value!!.playbackState)
        assertEquals("00:05 / 22:00", activity.playerView.timeLabel.text.toString())

        activity.press(Action.PlayPause)
        // Seeking to 1310 s lands at 21:50 of a 22:00 video, 10 s before its end, which brings up
        // the next-video prompt.
        activity.glue.controlsListener.onSeeking(1310)
        activity.glue.controlsListener.onFinishSeeking(1310)
        assertEquals("21:50 / 22:00", activity.playerView.timeLabel.text.toString())
        assertEquals("Up next: River Crossing in 10 s", activity.playerView.popupText.text.toString())

        // Twelve seconds more pass the end, and the next video starts with its own length.
        playFor(12)
        val next = activity.waitFor { it.title == "River Crossing" && it.playbackState == PlaybackState.PLAYING }
        assertTrue(next.timeLabel.endsWith(" / 21:30"))
    }

    @Test
    fun previousOnTheFirstVideoRestartsIt() {
        server.grantSubscription(StandInServer.signUp())
        val activity = launch(1001)
        activity.waitFor { activity.hasNextMedia() && it.playbackState == PlaybackState.READY }
        activity.press(Action.PlayPause)
        playFor(5)
        // Skip previous after 5 s on the first video restarts it at 00:00.
        activity.glue.controlsListener.onSkipPreviousPressed()
        val restarted = activity.waitFor { it.title == "Trailhead" && it.playbackState == PlaybackState.PLAYING }
        assertEquals("00:00 / 22:00", restarted.timeLabel)
    }

    @Test
    fun liveVideoWaitsForItsStartThenShowsItsEnd() {
        server.grantSubscription(StandInServer.signUp())
        // Playing 1009 before its live event has started shows the scheduled message.
        val activity = launch(1009)
        activity.waitFor { it.playbackState == PlaybackState.READY }
        activity.press(Action.PlayPause)
        val notStarted = activity.waitFor { it.message != null }
        assertTrue(notStarted.message!!.startsWith(VHXApplication.getString(R.string.video_player_live_event_scheduled_text)))

        // Started, then paused: a reconnect leaves it paused where it was
        server.setLiveStatus(1009, "started")
        // Ten seconds of clock let the player pick up the new status before the test waits for
        // PLAYING.
        playFor(10)
        activity.waitFor { it.playbackState == PlaybackState.PLAYING }
        playFor(3)
        activity.press(Action.PlayPause)
        val paused = activity.waitFor { it.playbackState == PlaybackState.PAUSED }
        // The event disconnects and then starts again while paused. Each round advances the clock
        // 10 s, then waits 500 ms of real time while await idles the looper.
        for (status in listOf("disconnected", "started")) {
            server.setLiveStatus(1009, status)
            playFor(10)
            val polled = System.currentTimeMillis() + 500
            await { System.currentTimeMillis() > polled }
        }
        // After both rounds the player is still paused at the same time, not loading, with
        // play/pause available.
        assertEquals(
            listOf(PlaybackState.PAUSED, paused.timeLabel, false, true),
            activity.playerViewState.value!!.let { listOf(it.playbackState, it.timeLabel, it.isLoading, it.availableActions[Action.PlayPause]) },
        )

        // Once the event ends, the state must reach ENDED and show the ended message.
        server.setLiveStatus(1009, "ended")
        playFor(10)
        val ended = activity.waitFor { it.playbackState == PlaybackState.ENDED }
        assertEquals(VHXApplication.getString(R.string.video_player_live_event_ended_text), ended.message)
    }

    @Test
    fun unpaidCustomerGetsTheAccessErrorWithNoRetry() {
        // The customer is signed up but never granted a subscription.
        StandInServer.signUp()
        val activity = launch(1002)
        assertEquals(VideoErrorView.ErrorType.ACCESS, activity.waitFor { it.playbackState == PlaybackState.ERROR }.errorType)
        // Collects the views in the player view whose text contains a string resource's text.
        val shown = { textRes: Int -> ArrayList<View>().also { activity.playerView.findViewsWithText(it, activity.getString(textRes), View.FIND_VIEWS_WITH_TEXT) } }
        assertTrue(shown(R.string.video_player_error_access_text).isNotEmpty())
        // The access error shows no retry button.
        assertTrue(shown(R.string.video_player_error_button).isEmpty())
    }
}
