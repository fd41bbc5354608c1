/*
 * Checks that UserController offers no My List, resume or purchases manager while signed out.
 * After sign-up, the My List manager adds and removes a series through the server, and the next
 * isOnMyList query sees each change.
 */
package tv.vhx.controllers

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.testing.StandInServer

/** Managers exist only for a signed-in user and act on the API. */
@RunWith(RobolectricTestRunner::class)
class UserControllerTest {

    @Test
    fun signedOutGivesNoManagers() {
        assertNull(UserController.myListManager)
        assertNull(UserController.resumeManager)
        assertNull(UserController.purchasesManager)
    }

    @Test
    fun myListAddAndRemoveRoundTripThroughTheServer() {
        StandInServer.use()
        StandInServer.signUp()
        val series = BrandInteractor.siteApiClient.collection(20).get().blockingGet()
        val myList = UserController.myListManager!!
        assertFalse(myList.isOnMyList(series).blockingGet())

        myList.addToMyList(series).blockingAwait()
        // The manager is read from UserController again, so the change must be visible through the
        // controller and not only through the held reference.
        assertTrue(UserController.myListManager!!.isOnMyList(series).blockingGet())

        myList.removeFromMyList(series).blockingAwait()
        assertFalse(myList.isOnMyList(series).blockingGet())
    }
}
