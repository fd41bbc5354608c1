/*
 * Sends each analytics event to Branch as a custom event whose data are the event's non-null
 * fields. When an anonymous id was given, it is added as "anonymous_id". identify and reset map to
 * Branch's identity and logout calls.
 */
package tv.vhx.api.analytics

import android.content.Context
import io.branch.referral.Branch
import io.branch.referral.util.BranchEvent
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.util.Branded

/** Branch, with the brand's Branch key; [anonymousId] (Segment's, when set up) joins the two. */
class BranchAnalyticsIntegration(private val context: Context, private val anonymousId: String?) : AnalyticsIntegration<Branch>() {
    override val tracker: Branch = Branch.getAutoInstance(context, Branded.branchKey)

    override fun trackEvent(event: AnalyticsEvent) {
        BranchEvent(event.eventName).apply {
            event.properties().forEach { (key, value) -> addCustomDataProperty(key, value) }
            // This is added after the event's own fields, so it replaces any field also named
            // anonymous_id.
            anonymousId?.let { addCustomDataProperty("anonymous_id", it) }
        }.logEvent(context)
    }

    /**
     * Only userId reaches Branch; ssoId, email and userName are ignored.
     */
    override fun identify(userId: String, ssoId: String?, email: String?, userName: String?) = tracker.setIdentity(userId)

    override fun reset() = tracker.logout()

    companion object {
        // This needs no integration instance. It returns Unit when getAutoInstance gives null.
        fun disableTracking(context: Context) = Branch.getAutoInstance(context)?.disableTracking(true) ?: Unit
    }
}
