package tv.vhx.video.playback.preferences

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import tv.vhx.R

/** The playback speeds a viewer can choose, with the icon and name the player shows for each. */
enum class PlaybackSpeed(val value: Float, @DrawableRes val drawableRes: Int, @StringRes val nameRes: Int) {
    /**
     * Declaration order is the index that indexOf returns, so reordering these changes stored
     * indexes.
     */
    SLOW(0.5f, R.drawable.playback_speed_slow, R.string.playback_speed_slow),
    NORMAL(1f, R.drawable.playback_speed_normal, R.string.playback_speed_normal),
    FAST(1.5f, R.drawable.playback_speed_fast, R.string.playback_speed_fast),
    FASTEST(2f, R.drawable.playback_speed_fastest, R.string.playback_speed_fastest);

    companion object {
        /** The index of the speed with [value], or that of NORMAL. */
        fun indexOf(value: Float): Int = values().indexOfFirst { it.value == value }.takeIf { it >= 0 } ?: NORMAL.ordinal
    }
}
