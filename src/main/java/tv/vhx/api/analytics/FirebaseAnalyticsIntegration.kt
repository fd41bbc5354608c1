/*
 * Sends each event to Firebase Analytics as its name plus a Bundle of its non-null fields as
 * strings. identify sets only the user id, and reset clears the analytics data Firebase holds for
 * the app.
 */
package tv.vhx.api.analytics

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import tv.vhx.api.analytics.models.AnalyticsEvent

/** Firebase Analytics; its constructor throws where Firebase is not set up. */
class FirebaseAnalyticsIntegration(context: Context) : AnalyticsIntegration<FirebaseAnalytics>() {
    /**
     * This is where construction throws when Firebase is not set up.
     */
    override val tracker: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun trackEvent(event: AnalyticsEvent) =
        tracker.logEvent(event.eventName, bundleOf(*event.properties().toList().toTypedArray()))

    override fun identify(userId: String, ssoId: String?, email: String?, userName: String?) = tracker.setUserId(userId)

    override fun reset() = tracker.resetAnalyticsData()
}
