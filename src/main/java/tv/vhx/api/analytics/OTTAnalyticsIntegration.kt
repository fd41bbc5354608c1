package tv.vhx.api.analytics

import tv.vhx.api.RestClient
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.client.OTTApi

/** Sends every event to the site's analytics collector through the API. */
class OTTAnalyticsIntegration : AnalyticsIntegration<RestClient>() {
    override val tracker = RestClient

    /**
     * blockingAwait blocks the calling thread until the event is sent and throws on failure, so
     * this must be called off the main thread.
     */
    override fun trackEvent(event: AnalyticsEvent) =
        tracker.sendAnalyticsEvent(OTTApi.gson.toJsonTree(event).asJsonObject.asMap()).blockingAwait()
}
