/*
 * Gson model holding a movie's optional name from the JSON "name" field.
 */
package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

data class Movie(
    @SerializedName("name") val name: String?
)
