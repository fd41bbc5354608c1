package tv.vhx.api.models.video.playstate

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel

/** How far the user watched a video; the API adds the video's duration and whether it was finished. */
data class PlayState(
    val videoId: Long,
    @SerializedName("timecode") val positionInSec: Long,
    val duration: Long = 0,
    val completed: Boolean = false,
) : JSONModel() {
    /** 0..100; 0 while the duration is unknown. */
    fun percentageViewed(): Int = when {
        // Completed counts as 100 even when the position stops short of the duration.
        completed -> 100
        // This guards the division. Otherwise 1800 s of 3600 gives 50, and a position past the end
        // is capped at 100.
        duration <= 0 -> 0
        else -> (positionInSec * 100 / duration).toInt().coerceIn(0, 100)
    }
}
