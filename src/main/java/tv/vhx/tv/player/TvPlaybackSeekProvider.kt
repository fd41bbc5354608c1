package tv.vhx.tv.player

import androidx.leanback.widget.PlaybackSeekDataProvider

/** Seek positions every [SEEK_STEP_MS] over a video of [durationMs]; no thumbnails. */
class TvPlaybackSeekProvider(durationMs: Long) : PlaybackSeekDataProvider() {
    /**
     * One position every 10 s from 0. For example, 65 000 ms gives 65000 / 10000 + 1 = 7
     * positions: 0, 10 000, … 60 000. The end itself is a position only when the duration is a
     * multiple of 10 s.
     */
    private val positions = LongArray((durationMs / SEEK_STEP_MS + 1).toInt()) { it * SEEK_STEP_MS }

    override fun getSeekPositions(): LongArray = positions

    private companion object {
        const val SEEK_STEP_MS = 10_000L
    }
}
