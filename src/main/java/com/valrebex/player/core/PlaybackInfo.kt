/*
 * Bundles everything the player needs for one video. The Builder starts from the stream provider
 * and ad tag and copies in each optional field. castCustomMap flattens those fields into plain
 * values plus a JSON string of the text tracks, so a cast receiver can carry them.
 */
package com.valrebex.player.core

import com.google.gson.Gson
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttStreamProvider

/** What the player plays: stream, length, text tracks, optional pre-roll ad, start time. */
data class PlaybackInfo(
    val streamProvider: OttStreamProvider,
    val adTagUrl: String?,
    val videoId: Long = streamProvider.videoId,
    val videoTitle: CharSequence? = null,
    val videoDescription: CharSequence? = null,
    val videoDuration: Duration = Duration.UNKNOWN,
    val videoThumbnail: String? = null,
    val accentColor: String? = null,
    val isLive: Boolean = false,
    val textTracks: List<TextTrack> = emptyList(),
    val initialTime: Long = 0,
) {
    /** The custom data a cast receiver keeps; CastManager reads it back. */
    val castCustomMap: Map<String, Any?>
        get() = mapOf(
            "videoID" to videoId, "title" to videoTitle?.toString(), "description" to videoDescription?.toString(),
            "duration" to videoDuration.seconds, "img" to videoThumbnail, "color" to accentColor, "isLive" to isLive,
            "subtitles" to Gson().toJson(textTracks),
        )

    /**
     * Each setter replaces info with a modified copy, so a PlaybackInfo returned by build is not
     * changed by later setter calls. initialTime has no setter and stays 0.
     */
    class Builder(streamProvider: OttStreamProvider, adTagUrl: String?) {
        private var info = PlaybackInfo(streamProvider, adTagUrl)

        fun setSubtitles(tracks: List<TextTrack>) = apply { info = info.copy(textTracks = tracks) }
        // This overrides the id defaulted from streamProvider; the provider keeps its own videoId.
        fun setVideoId(id: Long) = apply { info = info.copy(videoId = id) }
        fun setVideoTitle(title: String) = apply { info = info.copy(videoTitle = title) }
        fun setVideoDescription(description: String) = apply { info = info.copy(videoDescription = description) }
        // Until this is called the duration is UNKNOWN, so castCustomMap sends -1 as "duration".
        fun setVideoDuration(duration: Duration) = apply { info = info.copy(videoDuration = duration) }
        fun setVideoThumbnail(url: String) = apply { info = info.copy(videoThumbnail = url) }
        fun setAccentColor(color: String) = apply { info = info.copy(accentColor = color) }
        fun setIsLive(isLive: Boolean) = apply { info = info.copy(isLive = isLive) }
        // This returns the current copy; calling build again after more setters gives a different
        // object.
        fun build() = info
    }
}
