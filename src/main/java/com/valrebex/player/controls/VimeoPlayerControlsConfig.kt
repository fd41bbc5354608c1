package com.valrebex.player.controls

/** The continuous "next" popup (shown this many seconds before the end) and the live texts. */
data class VimeoPlayerControlsConfig(
    val continuousPopupEnabled: Boolean,
    val showContinuousPopupRemainingInterval: Int = 15,
    val scheduledText: String? = null,
    val endedText: String? = null,
)
