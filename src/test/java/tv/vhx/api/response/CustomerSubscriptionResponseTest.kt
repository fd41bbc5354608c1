/*
 * Parses CustomerSubscriptionResponse JSON with Gson. It checks that a response counts as
 * subscribed, and reports that product's platform, when an embedded product has Branded.productId.
 * Products with other ids, with no id, or no products at all give false and a null platform.
 */
package tv.vhx.api.response

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.util.Branded

@RunWith(RobolectricTestRunner::class)
class CustomerSubscriptionResponseTest {
    private fun parse(json: String) = Gson().fromJson(json, CustomerSubscriptionResponse::class.java)

    @Test
    fun subscribedOnlyToThisBrandsProduct() {
        val own = Branded.productId
        // Only the second product matches, so getPlatform must give "android" and not the first
        // product's "web".
        val response = parse("""{"_embedded":{"products":[{"id":7,"platform":"web"},{"id":$own,"platform":"android"}]}}""")
        assertTrue(response.isSubscribed())
        assertEquals("android", response.getPlatform())

        val other = parse("""{"_embedded":{"products":[{"id":${own + 1},"platform":"ios"}]}}""")
        assertFalse(other.isSubscribed())
        assertNull(other.getPlatform())
    }

    @Test
    fun missingPartsAreNotSubscribed() {
        // The shapes run from no _embedded at all down to a product without an id, and each one
        // must give false and null rather than throw.
        listOf("{}", """{"_embedded":{}}""", """{"_embedded":{"products":[]}}""", """{"_embedded":{"products":[{"platform":"web"}]}}""")
            .map(::parse)
            .forEach {
                assertFalse(it.isSubscribed())
                assertNull(it.getPlatform())
            }
    }
}
