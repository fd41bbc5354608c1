package tv.vhx.api.analytics

import com.google.gson.Gson
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.billing.BillingProduct
import tv.vhx.util.SiteConfiguration

/** One analytics service that AnalyticsClient feeds, over its SDK's [tracker]. */
abstract class AnalyticsIntegration<T> {
    /**
     * Each subclass sets this to its SDK's entry point.
     */
    protected abstract val tracker: T

    /**
     * Every hook except trackEvent does nothing by default, so an integration overrides only what
     * its service supports.
     */
    open fun initialize() = Unit

    abstract fun trackEvent(event: AnalyticsEvent)

    open fun updateSettings(siteConfiguration: SiteConfiguration) = Unit

    open fun identify(userId: String, ssoId: String?, email: String?, userName: String?) = Unit

    open fun reset() = Unit

    open fun registerPushToken(token: String) = Unit

    open fun lastTappedSubscription(subscription: BillingProduct?) = Unit

    open fun lastTappedInApp(product: BillingProduct?, isPurchase: Boolean) = Unit

    /** The event's fields as the collector names them, without the event name and empty values. */
    protected fun AnalyticsEvent.properties(): Map<String, String> =
        gson.toJsonTree(this).asJsonObject.entrySet()
            .filter { (key, value) -> key != "name" && !value.isJsonNull }
            .associate { (key, value) -> key to if (value.isJsonPrimitive) value.asString else value.toString() }

    /**
     * This Gson has default naming, so the SerializedName names become the keys. For example,
     * videoId 42 gives "video_id" to "42", and a nested properties map becomes its JSON text.
     */
    private companion object {
        val gson = Gson()
    }
}
