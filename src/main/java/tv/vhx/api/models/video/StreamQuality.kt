package tv.vhx.api.models.video

/** The stream quality a viewer can pick; AUTO lets the player adapt, the others cap the height. */
enum class StreamQuality(val maxHeight: Int) {
    /**
     * Int.MAX_VALUE lets every height pass a maxHeight comparison.
     */
    AUTO(Int.MAX_VALUE),
    HD_1080(1080),
    HD_720(720),
    SD_480(480),
}
