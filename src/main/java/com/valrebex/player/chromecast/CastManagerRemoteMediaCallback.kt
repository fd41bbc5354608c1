/*
 * Compares each media status the receiver reports with the flags cached on the CastManager and
 * fires a CastEvent only when a flag changes, then stores the new flags. The finished flag lets
 * the end of playback fire only while it is unset.
 */
package com.valrebex.player.chromecast

import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.valrebex.player.chromecast.CastManager.CastEvent

/** Turns the receiver's media status into CastManager's cached state and events. */
internal class CastManagerRemoteMediaCallback(private val castManager: CastManager) : RemoteMediaClient.Callback() {

    override fun onStatusUpdated() = with(castManager) {
        // With no client there is nothing to compare, and the caches keep their previous values.
        val client = remoteMediaClient ?: return
        if (client.isBuffering != isBufferingCache) {
            triggerCastEvent(if (client.isBuffering) CastEvent.ON_VIDEO_STARTED_BUFFERING else CastEvent.ON_VIDEO_FINISHED_BUFFERING)
        }
        // This fires only on a change, so repeated "playing" statuses produce a single
        // ON_VIDEO_RESUMED.
        if (client.isPlaying && !isPlayingCache) triggerCastEvent(CastEvent.ON_VIDEO_RESUMED)
        if (client.isPaused && !isPausedCache) triggerCastEvent(CastEvent.ON_VIDEO_PAUSED)
        isBufferingCache = client.isBuffering
        // Buffering counts as playing here, so going from buffering to playing fires no
        // ON_VIDEO_RESUMED: the previous status leaves isPlayingCache true.
        isPlayingCache = client.isPlaying || client.isBuffering
        isPausedCache = client.isPaused
        // The event is sent once and finished is set; a later status with the same idle reason
        // does not fire it again while finished stays true.
        if (client.idleReason == MediaStatus.IDLE_REASON_FINISHED && !finished) {
            finished = true
            triggerCastEvent(CastEvent.ON_VIDEO_PLAYBACK_FINISHED)
        }
    }

    /**
     * The text track style is reapplied on every metadata change; with no client the callback just
     * returns Unit.
     */
    override fun onMetadataUpdated() = with(castManager) { remoteMediaClient?.setupTextTrackStyle() ?: Unit }
}
