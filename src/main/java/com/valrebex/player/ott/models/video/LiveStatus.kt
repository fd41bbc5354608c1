/*
 * The live states the API sends, each matched through Gson to its lower-case JSON string.
 */
package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

enum class LiveStatus {
    @SerializedName("pending") PENDING,
    @SerializedName("started") STARTED,
    @SerializedName("ended") ENDED,
    @SerializedName("disconnected") DISCONNECTED,
}
