/*
 * Checks that a ProgressBar hooked to PlayStateController for a video takes its progress from the
 * play states fetched when a collection page goes through updatePlayStates. Each test first signs
 * up a new customer, because the server keeps play states per customer id.
 */
package tv.vhx.controllers

import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.testing.StandInServer

/** Progress bars follow the play states the app reads with a page. */
@RunWith(RobolectricTestRunner::class)
class PlayStateControllerTest {
    private lateinit var customerId: String

    @Before
    fun signIn() {
        StandInServer.use()
        customerId = StandInServer.signUp()
    }

    private fun barFollowing(videoId: Long) =
        ProgressBar(RuntimeEnvironment.getApplication(), null, android.R.attr.progressBarStyleHorizontal).apply {
            with(PlayStateController) { syncWithPlayStateFor(videoId) }
        }

    /**
     * Idling the main looper runs pending main-thread work, so the bar shows the fetched state
     * before it is asserted.
     */
    private fun readPage(collectionId: Long) = with(PlayStateController) {
        BrandInteractor.siteApiClient.collection(collectionId).items(1, 10, false).firstOrError().updatePlayStates()
    }.blockingGet().also { StandInServer.idleMainLooper() }

    @Test
    fun pageBringsThePlayStatesOfItsVideosFromTheServer() {
        val bar = barFollowing(1005) // 1380 s long
        StandInServer.server.setPlayState(customerId, 1005, 690)
        assertEquals(listOf(1004L, 1005L), readPage(22).items.map { it.id })
        // 690 s of the 1380 s video is half, which gives progress 50. Setting 1380 s later gives
        // 100.
        assertEquals(50, bar.progress)

        StandInServer.server.setPlayState(customerId, 1005, 1380)
        readPage(22)
        assertEquals(100, bar.progress)
    }
}
