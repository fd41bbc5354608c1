/*
 * Checks how AccessController turns a customer's state into AccessResult values, with a refresh
 * after each change and before each check. Downloading an extra goes from SIGN_IN_REQUIRED when
 * signed out, to SUBSCRIPTION_REQUIRED after sign-up, to Granted once the server grants a
 * subscription. The download URL request agrees: it gives 403 before the grant and a
 * /downloads/5001 URL after. With a purchase of product 200, the movie checked under collection 30
 * and video 1001 play, while video 1002 still needs a subscription.
 */
package tv.vhx.controllers.access

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import tv.vhx.api.RestClient
import tv.vhx.controllers.access.AccessResult.AccessDenied
import tv.vhx.controllers.access.AccessResult.AccessDenied.Reason
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.stubs.StandInApiServer
import tv.vhx.testing.StandInServer
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** The customer's subscription and purchases decide what may be played and downloaded. */
@RunWith(RobolectricTestRunner::class)
class AccessControllerTest {
    private lateinit var server: StandInApiServer
    private val api = BrandInteractor.siteApiClient

    @Before
    fun setUp() {
        server = StandInServer.use()
    }

    @Test
    fun unpaidCustomerIsDeniedUntilGrantedASubscription() {
        val movie = api.video(1007).get()
        // The press kit is the movie's only extra, with the movie as its parent context. single()
        // fails the test if there are none or several.
        val pressKit = ItemContext(movie.extras.single(), ContextParent.from(movie))
        assertEquals(AccessDenied(Reason.SIGN_IN_REQUIRED), AccessController.checkDownload(pressKit))

        val customerId = StandInServer.signUp()
        AccessController.refresh().blockingAwait()
        assertEquals(AccessDenied(Reason.SUBSCRIPTION_REQUIRED), AccessController.checkDownload(pressKit))
        // The server's own check must match the controller's verdict, so the URL request is
        // refused with HTTP 403 at this point.
        assertEquals(403, assertThrows(HttpException::class.java) { RestClient.getExtraDownloadUrl(pressKit.item).blockingGet() }.code())

        server.grantSubscription(customerId)
        AccessController.refresh().blockingAwait()
        assertEquals(AccessResult.Granted, AccessController.checkDownload(pressKit))
        assertTrue(RestClient.getExtraDownloadUrl(pressKit.item).blockingGet().endsWith("/downloads/5001"))
    }

    @Test
    fun purchaseGrantsWhatTheProductHoldsAndFreeVideosNeedNone() {
        server.grantPurchase(StandInServer.signUp(), 200)
        AccessController.refresh().blockingAwait()

        val movie = ItemContext(api.video(1007).get(), ContextParent.Collection(30))
        assertEquals(AccessResult.Granted, AccessController.checkPlayback(movie))
        assertEquals(AccessResult.Granted, AccessController.checkPlayback(ItemContext(api.video(1001).get())))
        assertEquals(AccessDenied(Reason.SUBSCRIPTION_REQUIRED), AccessController.checkPlayback(ItemContext(api.video(1002).get())))
    }
}
