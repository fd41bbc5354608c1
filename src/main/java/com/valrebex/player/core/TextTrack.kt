package com.valrebex.player.core

import com.google.gson.annotations.SerializedName

/** A subtitle track, as the API ("url") and a cast receiver ("remoteUrl") give it. */
class TextTrack(
    val id: String?,
    val label: String?,
    @SerializedName(value = "remoteUrl", alternate = ["url"]) val remoteUrl: String?,
    @SerializedName(value = "isClosedCaption", alternate = ["is_closed_caption"]) val isClosedCaption: Boolean = false,
)
