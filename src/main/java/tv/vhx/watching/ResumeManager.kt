package tv.vhx.watching

import tv.vhx.api.client.VimeoOTTApiClient

/** What UserController creates for the signed-in user; it keeps no play states of its own. */
class ResumeManager(private val client: VimeoOTTApiClient.UserApiClient)
