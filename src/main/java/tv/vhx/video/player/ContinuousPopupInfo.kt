/*
 * The next video to offer, and the seconds the continuous-play popup shows beside it.
 */
package tv.vhx.video.player

import com.valrebex.player.ott.models.video.OttVideo

data class ContinuousPopupInfo(val nextVideo: OttVideo, val remainingSeconds: Int = 0)
