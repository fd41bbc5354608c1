package com.valrebex.player.ott.api

import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/** The site and signed-in user the player module talks to the API for (cast receivers included). */
class OttClient private constructor() {
    val siteId: Long get() = Branded.siteId.toLong()

    /**
     * Null when no user id is stored, or when the stored id is not numeric.
     */
    val ottUserId: Long? get() = VHXApplication.preferences.userId?.toLongOrNull()

    /**
     * This is a function, so each call reads the token stored at that moment.
     */
    val getAccessToken: () -> String? = { VHXApplication.preferences.accessToken }

    companion object {
        val instance: OttClient by lazy { OttClient() }
    }
}
