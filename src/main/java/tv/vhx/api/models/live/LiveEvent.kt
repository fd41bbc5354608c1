package tv.vhx.api.models.live

import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.item.CatalogItem
import tv.vhx.api.models.item.Thumbnail
import java.util.Date

/** A scheduled live event, listed like any item; its stream is the video videoId. */
class LiveEvent(
    override val id: Long = 0,
    override val title: String? = null,
    override val description: String? = null,
    override val thumbnail: Thumbnail? = null,
    val shortDescription: String? = null,
    val status: LiveStatus? = null,
    val scheduledAt: Date? = null,
    val videoId: Long? = null,
) : JSONModel(), CatalogItem

/** The live state of an item: its status, its description and when it is scheduled. */
data class LiveInfo(val status: LiveStatus, val description: String?, val scheduleDate: Date?)

/** Null for a video that is not live. */
fun getLiveInfo(item: OttVideo): LiveInfo? =
    item.liveStatus?.let { LiveInfo(it, (item as? CatalogItem)?.description, item.scheduledAt) }

/**
 * Null while the event has no status; unlike the video overload, the description comes straight
 * from the event.
 */
fun getLiveInfo(item: LiveEvent): LiveInfo? = item.status?.let { LiveInfo(it, item.description, item.scheduledAt) }
