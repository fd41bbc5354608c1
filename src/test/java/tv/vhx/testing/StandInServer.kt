package tv.vhx.testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.stubs.StandInApiServer
import java.util.UUID

/** The stand-in API server, started once per test JVM (Robolectric sandbox) with the sample data. */
object StandInServer {
    val server = StandInApiServer()
    /**
     * Started when the object is first used, so every test in the JVM shares one server and one
     * base URL.
     */
    val baseUrl = server.start()

    /** Points the app (this test's fresh preferences) at the server. */
    fun use(): StandInApiServer {
        VHXApplication.preferences.baseUrl = baseUrl
        return server
    }

    /** Signs a new, unpaid customer up through the app and returns its id. */
    fun signUp(): String =
        RestClient.createAccount("viewer-${UUID.randomUUID()}@example.com", "password1", false).blockingGet().id!!

    /**
     * Runs the main looper's pending tasks; await calls this before each check.
     */
    fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()
}
