/*
 * Checks two client behaviours against the data StandInServer serves. The first is paging a
 * collection's items: with two items a page, page 1 gives seasons 21 and 22 and has a next page,
 * page 2 gives only 23 and has none, and page 3 is empty. The second is account creation, where a
 * second sign-up with an email already registered fails with
 * RestClient.EmailAlreadyRegisteredException as the cause.
 */
package tv.vhx.api.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.RestClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.testing.StandInServer

@RunWith(RobolectricTestRunner::class)
class VimeoOTTApiClientTest {

    @Test
    fun collectionItemsArePagedUpToTheEnd() {
        StandInServer.use()
        val series = BrandInteractor.siteApiClient.collection(20)

        val first = series.items(pageId = 1, itemCount = 2, metadata = false).blockingFirst()
        assertEquals(listOf(21L, 22L), first.items.map { it.id })
        assertTrue(first.items.all { it is Collection && it.type == CollectionType.SEASON })
        assertTrue(first.pagination.hasNextPage)

        val last = series.items(pageId = 2, itemCount = 2, metadata = false).blockingFirst()
        assertEquals(listOf(23L), last.items.map { it.id })
        assertFalse(last.pagination.hasNextPage)
        assertTrue(series.items(pageId = 3, itemCount = 2, metadata = false).blockingFirst().items.isEmpty())
    }

    @Test
    fun signUpWithARegisteredEmailIsTold() {
        StandInServer.use()
        // The nanoTime suffix makes the first sign-up's email new on every run, so only the second
        // call can meet the already-registered case.
        val email = RestClient.createAccount("taken-${System.nanoTime()}@example.com", "password1", false).blockingGet().email!!
        val error = assertThrows(RuntimeException::class.java) { RestClient.createAccount(email, "password2", false).blockingGet() }
        assertTrue(error.cause is RestClient.EmailAlreadyRegisteredException)
    }
}
