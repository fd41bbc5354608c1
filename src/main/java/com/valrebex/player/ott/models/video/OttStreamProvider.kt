package com.valrebex.player.ott.models.video

/** Names the video whose stream the player loads (its files come from the API's videos/{id}/files). */
class OttStreamProvider(val videoId: Long)
