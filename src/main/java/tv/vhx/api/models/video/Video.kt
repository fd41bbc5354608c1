/*
 * Models a catalogue video as the API returns it. It implements both the player's OttVideo and
 * CatalogItem and carries its metadata and extras. Duration gets a short suffixed formatter used
 * for display.
 */
package tv.vhx.api.models.video

import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.Genre
import com.valrebex.player.ott.models.video.metadata.ParentMetadata
import com.valrebex.player.ott.models.video.metadata.Tag
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.item.CatalogItem
import tv.vhx.api.models.item.Thumbnail
import java.util.Date

/**
 * Every field has a default, so fields missing from the response keep these values.
 */
class Video(
    override val id: Long = 0,
    override val title: String? = null,
    override val description: String? = null,
    override val thumbnail: Thumbnail? = null,
    val shortDescription: String? = null,
    val duration: Duration = Duration.UNKNOWN,
    val isLiveVideo: Boolean = false,
    override val liveStatus: LiveStatus? = null,
    override val scheduledAt: Date? = null,
    /** Free videos (trailers, first episodes) play without a subscription. */
    val isFree: Boolean = false,
    val canonicalCollectionId: Long? = null,
    val metadata: VideoMetadata? = null,
    val extras: List<ExtraFile> = emptyList(),
) : JSONModel(), OttVideo, CatalogItem {
    /**
     * Null when the video has no metadata or the metadata has no parent.
     */
    val parentName: String? get() = metadata?.parent?.name
}

/** Who made the video, what it is about and the collection it belongs to. */
class VideoMetadata(
    val parent: ParentMetadata? = null,
    val cast: List<CastMember> = emptyList(),
    val crew: List<CrewMember> = emptyList(),
    val genres: List<Genre> = emptyList(),
    val tags: List<Tag> = emptyList(),
) {
    /**
     * Same parent name as Video.parentName, read from the metadata itself.
     */
    val analyticsParentName: String? get() = parent?.name
}

/** "1h 5m", "42m" or "30s"; blank while the length is unknown. */
fun Duration.getFormattedSuffixed(): String {
    // Minutes are the remainder past whole hours: 3900 seconds gives 3900 % 3600 = 300, and 300 /
    // 60 = 5.
    val minutes = seconds % 3600 / 60
    return when {
        // Checked first, so a negative length gives a blank rather than a negative figure.
        seconds < 0 -> ""
        hours > 0 -> "${hours}h ${minutes}m"
        // Reached only when hours is not positive. 90 seconds gives "1m" and drops the 30 seconds,
        // and anything under 60 seconds falls through to the seconds form, e.g. 0 gives "0s".
        minutes > 0 -> "${minutes}m"
        else -> "${seconds}s"
    }
}
