package tv.vhx.controllers

import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.testing.StandInServer

/** J15: progress bars follow the play states the app saves or reads with a page. */
@RunWith(RobolectricTestRunner::class)
class PlayStateControllerTest {

    @Before
    fun signIn() {
        StandInServer.use()
        StandInServer.signUp()
    }

    private fun barFollowing(videoId: Long) =
        ProgressBar(RuntimeEnvironment.getApplication(), null, android.R.attr.progressBarStyleHorizontal).apply {
            with(PlayStateController) { syncWithPlayStateFor(videoId) }
        }

    @Test
    fun progressBarFollowsTheSavedPlayState() {
        val bar = barFollowing(1003) // 1405 s long
        UserController.withResumeManager { savePlayState(PlayState(1003, 281)) }!!.blockingAwait()
        StandInServer.idleMainLooper()
        assertEquals(20, bar.progress)

        UserController.withResumeManager { savePlayState(PlayState(1003, 1405)) }!!.blockingAwait()
        StandInServer.idleMainLooper()
        assertEquals(100, bar.progress)
    }

    @Test
    fun pageBringsThePlayStatesOfItsVideosFromTheServer() {
        UserController.withUserApiClient { savePlayState(PlayState(1005, 690)) }!!.blockingGet() // 1380 s long
        val bar = barFollowing(1005)

        val page = with(PlayStateController) {
            BrandInteractor.siteApiClient.collection(22).items(1, 10, false).firstOrError().updatePlayStates()
        }.blockingGet()
        StandInServer.idleMainLooper()

        assertEquals(listOf(1004L, 1005L), page.items.map { it.id })
        assertEquals(50, bar.progress)
    }
}
