package tv.vhx.interactors.brand

import tv.vhx.api.client.VimeoOTTApiClient

/** The brand's site and the API client that serves it. */
object BrandInteractor {
    /**
     * One client for the whole process, shared by every caller.
     */
    val siteApiClient = VimeoOTTApiClient()
}
