/*
 * Setup stubs the static GoogleApiAvailability.getInstance and CastContext.getSharedInstance, so a
 * CastManager built in the test reaches a cast context. That context's session manager returns a
 * mocked session and RemoteMediaClient. Each test builds a CastManager whose listener records its
 * calls as strings in events. The test drives it through captured session or progress listeners,
 * or through direct calls. It then runs the main looper with StandInServer.idleMainLooper and
 * checks events and the client. The static mocks are closed after each test so they do not stay
 * active for later tests.
 */
package com.valrebex.player.chromecast

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.*
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.*
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.renderer.VideoRenderer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.MockedStatic
import org.mockito.Mockito.*
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.testing.StandInServer
import tv.vhx.video.player.PlayerAdapter
import kotlin.concurrent.thread

/** CastManager's own logic, with the cast framework's client classes mocked. */
@RunWith(RobolectricTestRunner::class)
class CastManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val client = mock(RemoteMediaClient::class.java)
    private val sessionManager = mock(SessionManager::class.java)
    private val session = mock(CastSession::class.java)
    private val events = mutableListOf<String>()
    private lateinit var statics: List<MockedStatic<*>>
    /**
     * Two tracks, so English is at index 0 and French at index 1. These are the indices
     * setActiveMediaTracks is expected to receive.
     */
    private val info = PlaybackInfo.Builder(OttStreamProvider(1002), null)
        .setSubtitles(listOf(TextTrack("en", "English", "en.vtt"), TextTrack("fr", "Français", "fr.vtt")))
        .build()

    @Before
    fun setUp() {
        val availability = mock(GoogleApiAvailability::class.java)
        // Reports Play services as available.
        `when`(availability.isGooglePlayServicesAvailable(any())).thenReturn(ConnectionResult.SUCCESS)
        val castContext = mock(CastContext::class.java)
        statics = listOf(
            mockStatic(GoogleApiAvailability::class.java).apply { `when`<Any> { GoogleApiAvailability.getInstance() }.thenReturn(availability) },
            mockStatic(CastContext::class.java).apply { `when`<Any> { CastContext.getSharedInstance(any()) }.thenReturn(castContext) },
        )
        `when`(castContext.sessionManager).thenReturn(sessionManager)
        `when`(sessionManager.currentCastSession).thenReturn(session)
        `when`(session.remoteMediaClient).thenReturn(client)
        // Every request to the receiver succeeds at once.
        @Suppress("UNCHECKED_CAST")
        val pending = mock(PendingResult::class.java) as PendingResult<RemoteMediaClient.MediaChannelResult>
        val result = mock(RemoteMediaClient.MediaChannelResult::class.java)
        `when`(result.status).thenReturn(Status.RESULT_SUCCESS)
        // Calls the result callback at once with a success status, so load and track requests
        // complete within the same call.
        doAnswer { (it.arguments[0] as ResultCallback<RemoteMediaClient.MediaChannelResult>).onResult(result) }
            .`when`(pending).setResultCallback(any())
        `when`(client.setActiveMediaTracks(any())).thenReturn(pending)
        `when`(client.load(any(MediaLoadRequestData::class.java))).thenReturn(pending)
    }

    @After
    fun tearDown() = statics.forEach { it.close() }

    private fun castManager() = CastManager(context).apply {
        addCastManagerListener(object : CastManagerListener {
            // Records whether the session start arrived on the main thread.
            override fun onSessionStarted() { events += "started on ${Thread.currentThread() == Looper.getMainLooper().thread}" }
            override fun onVideoLoadingSuccess() { events += "loaded" }
            override fun onVideoLoadingFailed() { events += "failed" }
        })
    }

    @Test
    fun sessionEventsReachListenersOnTheMainThread() {
        val castManager = castManager()
        castManager.onResume()
        @Suppress("UNCHECKED_CAST")
        val captor = ArgumentCaptor.forClass(SessionManagerListener::class.java) as ArgumentCaptor<SessionManagerListener<CastSession>>
        verify(sessionManager).addSessionManagerListener(captor.capture(), eq(CastSession::class.java))
        // The session starts on a background thread and join waits for it. events stays empty
        // because delivery is expected to go through the main looper.
        thread { captor.value.onSessionStarted(session, "session") }.join()
        assertTrue(events.isEmpty())
        StandInServer.idleMainLooper()
        // Only after the main looper runs is the start delivered, and on the main thread.
        assertEquals(listOf("started on true"), events)
    }

    @Test
    fun sessionEndResumesThePhonePlayerLocallyAtTheCastPosition() {
        val castManager = castManager()
        val renderer = VideoRenderer()
        // Set before PlayerAdapter is built, because its init registers with
        // VHXApplication.castManager.
        VHXApplication.castManager = castManager
        // The ad tag lets the test check that resuming locally drops the ad.
        PlayerAdapter(renderer).playbackInfo = info.copy(adTagUrl = "ads/preroll.xml", videoDuration = Duration(600))
        castManager.onResume()
        @Suppress("UNCHECKED_CAST")
        val sessions = ArgumentCaptor.forClass(SessionManagerListener::class.java) as ArgumentCaptor<SessionManagerListener<CastSession>>
        verify(sessionManager).addSessionManagerListener(sessions.capture(), eq(CastSession::class.java))
        sessions.value.onSessionStarted(session, "session")
        StandInServer.idleMainLooper()
        val progress = ArgumentCaptor.forClass(RemoteMediaClient.ProgressListener::class.java)
        // The captor's value is the last registered progress listener. Reporting 42 000 of 600 000
        // ms sets the cast position.
        verify(client, atLeastOnce()).addProgressListener(progress.capture(), anyLong())
        progress.value.onProgressUpdated(42_000, 600_000)

        // Ending the session should make the adapter reload the renderer at 42 000 ms with no ad
        // tag.
        sessions.value.onSessionEnded(session, 0)
        StandInServer.idleMainLooper()
        assertTrue(renderer.isPlaying && !renderer.isDisplayingAd)
        assertEquals(42_000L, renderer.currentPosition)
    }

    @Test
    fun textTrackIsChosenByIdAndByLabel() {
        val castManager = castManager()
        castManager.setPlaybackInfo(info)
        castManager.setSelectedTextTrackId("fr")
        StandInServer.idleMainLooper()
        // French, id "fr", is the second track, so index 1 is activated.
        verify(client).setActiveMediaTracks(longArrayOf(1))
        assertEquals("Français", castManager.currentTextTrackName)

        // "ENGLISH" differs from "English" only in case. The test expects it to pick index 0 and
        // to report the label as given.
        castManager.loadVideo(info, "ENGLISH")
        StandInServer.idleMainLooper()
        assertEquals(listOf("loaded"), events)
        verify(client).setActiveMediaTracks(longArrayOf(0))
        assertEquals("ENGLISH", castManager.currentTextTrackName)
    }

    @Test
    fun loadFailsWithoutAClient() {
        // No current session means no RemoteMediaClient.
        `when`(sessionManager.currentCastSession).thenReturn(null)
        val castManager = castManager()
        castManager.loadVideo(info)
        StandInServer.idleMainLooper()
        assertEquals(listOf("failed"), events)
        // A load that fails must not touch the client mock.
        verifyNoInteractions(client)
    }
}
