package com.valrebex.player.ott.models.video

import tv.vhx.api.models.video.playstate.PlayState

/** What the player needs to start a video: its id, whether it is live and where to resume. */
data class OttVideoInfo(
    val id: Long,
    val isLiveVideo: Boolean = false,
    val playState: PlayState? = null,
)
