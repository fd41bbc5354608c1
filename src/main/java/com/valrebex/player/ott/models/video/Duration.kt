package com.valrebex.player.ott.models.video

/** A length of time in whole seconds; UNKNOWN when the length is not known yet. */
data class Duration(val seconds: Long) {
    val millis: Long get() = seconds * 1000
    /**
     * Truncates: 5400 s gives 1 hour, and UNKNOWN gives 0.
     */
    val hours: Long get() = seconds / 3600

    companion object {
        val UNKNOWN = Duration(-1)

        fun fromSeconds(seconds: Long) = Duration(seconds)
    }
}
