/*
 * Sets the brand's app id, initialises the Facebook SDK and creates a logger, in that order,
 * before any event is logged. Each event goes out as its name plus a Bundle of its string fields.
 */
package tv.vhx.api.analytics

import android.content.Context
import androidx.core.os.bundleOf
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.util.Branded

/** Facebook app events, with the brand's Facebook app id. */
class FacebookAnalyticsIntegration(context: Context) : AnalyticsIntegration<AppEventsLogger>() {
    override val tracker: AppEventsLogger

    init {
        // The app id is set before sdkInitialize, so the SDK starts with the brand's id.
        FacebookSdk.setApplicationId(Branded.facebookAppId)
        @Suppress("DEPRECATION") FacebookSdk.sdkInitialize(context)
        tracker = AppEventsLogger.newLogger(context)
    }

    override fun trackEvent(event: AnalyticsEvent) =
        tracker.logEvent(event.eventName, bundleOf(*event.properties().toList().toTypedArray()))

    /**
     * The user id is set on AppEventsLogger statically, not on tracker; the other arguments are
     * ignored.
     */
    override fun identify(userId: String, ssoId: String?, email: String?, userName: String?) = AppEventsLogger.setUserID(userId)

    override fun reset() = AppEventsLogger.clearUserID()

    companion object {
        // Turns off only the SDK's automatic event logging; explicit trackEvent calls still log.
        fun disableTracking() = FacebookSdk.setAutoLogAppEventsEnabled(false)
    }
}
