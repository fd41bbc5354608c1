package tv.vhx.api.analytics

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.VHXApplication
import tv.vhx.api.models.customer.Customer
import tv.vhx.details.ItemDetailsActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.stubs.StandInApiServer
import tv.vhx.testing.StandInServer
import tv.vhx.testing.await
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded
import tv.vhx.video.player.PlayerActivity
import tv.vhx.video.player.PlayerAdapter.Action
import tv.vhx.video.player.PlayerView.PlaybackState
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsClientTest {
    private lateinit var server: StandInApiServer

    @Before
    fun setUp() {
        server = StandInServer.use()
        // the app start resolves the device id in the background (no Firebase here: the stored random id)
        val deadline = System.currentTimeMillis() + 10_000
        // runCatching treats a read that throws as not ready yet. After 10 s the loop gives up and
        // the tests run anyway.
        while (runCatching { AnalyticsClient.deviceId }.getOrNull() != VHXApplication.preferences.randomDeviceId && System.currentTimeMillis() < deadline) Thread.sleep(20)
    }

    /** Waits for the collector to hold an event matching [predicate]. */
    private fun awaitEvents(count: Int = 1, predicate: (JsonObject) -> Boolean): List<JsonObject> {
        // Polls every 50 ms and returns all matches once there are at least count of them. For
        // example, earlier + 1 waits for one event beyond those already counted.
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            val events = server.analyticsEvents().filter(predicate)
            if (events.size >= count) return events
            Thread.sleep(50)
        }
        throw AssertionError("no event reached the collector")
    }

    /**
     * Null for a missing key or a JSON null, so an absent field compares unequal instead of
     * throwing.
     */
    private fun JsonObject.string(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString

    @Test
    fun screenEventReachesCollectorWithTitlesFromTheApi() {
        // Only the video id is given, so the titles and collection id asserted below must come
        // from the API's sample data.
        AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, null, 1001L, null)

        val event = awaitEvents { it.string("video_id") == "1001" && it.string("screen") == "video_detail" }.first()
        assertEquals("screen", event.string("name"))
        assertEquals(Branded.productId.toString(), event.string("product_id"))
        assertEquals(VHXApplication.preferences.randomDeviceId, event.string("device_id"))
        assertEquals("Trailhead", event.string("video_title"))
        assertEquals("21", event.string("collection_id"))
        assertEquals("Season 1", event.string("collection_title"))
    }

    @Test
    fun playerEventsAfterTheVideosDetailsCarryItsProductId() {
        // The signed-up customer is given a subscription before video 1007 is played.
        server.grantSubscription(StandInServer.signUp())
        val played = { event: JsonObject -> event.string("name") == "play" && event.string("video_id") == "1007" }
        val earlier = server.analyticsEvents().count(played)
        val video = BrandInteractor.siteApiClient.video(1007).get()
        // With play = true the details screen starts PlayerActivity, and nextStartedActivity
        // returns that intent. Product 200, given as the context parent, is what the play event
        // must carry.
        val details = Robolectric.buildActivity(ItemDetailsActivity::class.java, ItemDetailsActivity.intent(
            RuntimeEnvironment.getApplication(), ItemContext(video, ContextParent.Product(200)), play = true)).setup().get()
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        // PlayerActivity loads without autoplay, so the test waits for READY and then presses
        // play.
        await { player.playerViewState.value?.playbackState == PlaybackState.READY }
        player.playerView.buttons.getValue(Action.PlayPause).performClick()

        assertEquals("200", awaitEvents(earlier + 1, played).last().string("product_id"))
    }

    @Test
    fun sameScreenIsNotSentTwiceAndOtherCollectionTitlesComeFromTheApi() {
        AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, 20L, 1002L, null)
        AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, 20L, 1002L, null)
        AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, 20L, 1003L, null)

        // each event reaches the collector once per OTT integration that the test JVM's app starts have added
        awaitEvents { it.string("video_id") == "1003" }
        val repeated = awaitEvents { it.string("video_id") == "1002" }
        // Leaves time for a second 1002 event to arrive. Equal counts for 1002 and 1003 then show
        // that the repeated identical send was dropped.
        Thread.sleep(500)
        val events = server.analyticsEvents()
        assertEquals(events.count { it.string("video_id") == "1003" }, events.count { it.string("video_id") == "1002" })
        // 1002's canonical collection is a season (21), so the series' title is asked of the API
        assertEquals("The Long Trail", repeated.first().string("collection_title"))
    }

    @Test
    fun fixedScreenWinsOverTheSendersScreen() {
        // Sent from LOGIN, yet the event's screen is expected to be account_creation.
        AnalyticsClient.sendEvent(PlatformEventType.ACCOUNT_CREATED, Screen.LOGIN)

        assertEquals("account_creation", awaitEvents { it.string("name") == "account_created" }.last().string("screen"))

        // a customer that is not identified (no usable id) still sends its account creation
        val created = { event: JsonObject -> event.string("name") == "account_created" }
        val earlier = server.analyticsEvents().count(created)
        VHXApplication.preferences.customer = Customer(id = "1")
        AnalyticsClient.hasCreatedAccount = true
        // With hasCreatedAccount set, identify is expected to send one more account_created.
        AnalyticsClient.identify()
        awaitEvents(earlier + 1, created)
    }

    @Test
    fun sessionRollsOverAfterThirtyMinutes() {
        val session = AnalyticsClient.sessionId
        // Two reads within the window return the same id.
        assertEquals(session, AnalyticsClient.sessionId)
        // Reflection moves the private lastEventTime 31 minutes back, past the thirty minutes the
        // test's name gives.
        AnalyticsClient::class.java.getDeclaredField("lastEventTime").apply { isAccessible = true }
            .setLong(AnalyticsClient, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(31))
        assertNotEquals(session, AnalyticsClient.sessionId)
    }
}
