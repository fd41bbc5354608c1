package com.valrebex.player.ott.models.video

import com.valrebex.player.ott.models.Item
import java.util.Date

/** A playable video; live videos carry their live status and the time they are scheduled for. */
interface OttVideo : Item {
    /**
     * Both may be null; only live videos carry them.
     */
    val liveStatus: LiveStatus?
    val scheduledAt: Date?
}
