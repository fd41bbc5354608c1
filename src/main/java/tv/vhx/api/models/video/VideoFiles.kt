package tv.vhx.api.models.video

import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.Duration

/** A video's stream, length, text tracks and optional pre-roll ad tag. */
class VideoFiles(
    val streamUrl: String? = null,
    val duration: Duration = Duration.UNKNOWN,
    val textTracks: List<TextTrack> = emptyList(),
    val adTagUrl: String? = null,
)
