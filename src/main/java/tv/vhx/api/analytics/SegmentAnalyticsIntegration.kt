/*
 * Builds a Segment client with the given write key and flush interval. Each event is sent as a
 * track call with its string properties, and users are identified by email and name traits.
 */
package tv.vhx.api.analytics

import android.content.Context
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import java.util.concurrent.TimeUnit
import tv.vhx.api.analytics.models.AnalyticsEvent

/** Segment, flushing its queue every [heartbeatFrequency] seconds; the user id is sent only when [sendUserId]. */
class SegmentAnalyticsIntegration(
    context: Context,
    writeKey: String,
    heartbeatFrequency: Long,
    private val sendUserId: Boolean,
) : AnalyticsIntegration<Analytics>() {
    /**
     * heartbeatFrequency is in seconds; for example, 30 means the queue is flushed at least every
     * 30 seconds.
     */
    override val tracker: Analytics = Analytics.Builder(context, writeKey)
        .flushInterval(heartbeatFrequency, TimeUnit.SECONDS)
        .build()

    /**
     * Read from Segment's stored traits, so it can be null until Segment assigns one.
     */
    val anonymousId: String? get() = tracker.analyticsContext.traits().anonymousId()

    override fun trackEvent(event: AnalyticsEvent) =
        tracker.track(event.eventName, Properties().apply { putAll(event.properties()) })

    override fun identify(userId: String, ssoId: String?, email: String?, userName: String?) {
        val traits = Traits().putEmail(email).putName(userName)
        // Without sendUserId the traits attach to Segment's anonymous id, so userId never reaches
        // Segment.
        if (sendUserId) tracker.identify(userId, traits, null) else tracker.identify(traits)
    }

    /**
     * Clears Segment's stored user and traits.
     */
    override fun reset() = tracker.reset()
}
