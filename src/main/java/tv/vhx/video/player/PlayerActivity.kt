/*
 * Hosts phone playback: onCreate wires a PlayerAdapter to a PlaybackControlGlue, builds the
 * PlayerView, renders it from playerViewState and loads the video from the intent without starting
 * it. Each load fetches the video with its files and hands the metadata and a PlaybackInfo to the
 * glue. It then fetches the video's canonical collection as the playlist that next and previous
 * step through. The glue's control actions come back through onAction and may load another video.
 * Rx subscriptions collect in disposables, which are disposed before the glue and the adapter are
 * released.
 */
package tv.vhx.video.player

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.ott.models.video.OttStreamProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.video.player.PlaybackControlGlue.Action

/** The phone player: the video EXTRA_VIDEO_ID, then the next ones of its collection. */
class PlayerActivity : AppCompatActivity(), PlaybackControlGlue.MediaInfoProvider {
    val playerViewState = MutableLiveData(PlayerView.State())
    private val playerAdapter = PlayerAdapter()
    lateinit var glue: PlaybackControlGlue
    lateinit var playerView: PlayerView
    private var videoId = 0L
    private var video: Video? = null
    private var playlist: List<Video> = emptyList()
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The error lambda reads glue only when it runs, and by then the lateinit has been
        // assigned on this line.
        glue = PlaybackControlGlue(playerAdapter, playerViewState, this) { glue.playerEventListener.onVideoPlayerError(it) }
        playerAdapter.listeners += glue.playerEventListener
        playerAdapter.adListeners += glue.playerAdEventListener
        glue.actionCallback = ::onAction
        playerView = PlayerView(this, glue.controlsListener)
        setContentView(playerView)
        glue.setupPlayerView(playerView.surface)
        playerView.mediaRouteButton?.let(glue::setUpMediaRouteButton)
        // A tap on the video hides or shows the controls according to the HUD flag in the latest
        // state.
        playerView.setOnClickListener { if (playerViewState.value?.showHUD == true) glue.hideControls() else glue.showControls() }
        playerViewState.observe(this, playerView::render)
        // A missing extra gives id 0. With autoPlay false the first video waits for
        // Action.StartPlayback.
        load(intent.getLongExtra(EXTRA_VIDEO_ID, 0), 0, autoPlay = false)
    }

    private fun load(videoId: Long, initialTime: Long, autoPlay: Boolean = true) {
        // The id is stored before the request, so RestartPlayback and SkipPrevious can reload it
        // even if this load fails.
        this.videoId = videoId
        glue.playerEventListener.onLoadingVideo()
        BrandInteractor.siteApiClient.video(videoId).withFiles()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (video, files) ->
                this.video = video
                glue.notifyMetadataLoaded(video)
                val info = PlaybackInfo(
                    OttStreamProvider(video.id), files.adTagUrl, videoTitle = video.title, videoDescription = video.shortDescription,
                    videoDuration = files.duration, isLive = video.isLiveVideo, textTracks = files.textTracks, initialTime = initialTime,
                )
                glue.notifyPlaybackInfoLoaded(info, autoPlay)
                if (autoPlay) glue.startPlayback(video)
                // Clearing this after each load hides any popup that was offering the video now
                // loaded.
                glue.continuousPopupInfo = null
                loadPlaylist(video)
            }, { glue.playerEventListener.onVideoPlayerError(it as? Exception) })
            .addTo(disposables)
    }

    private fun loadPlaylist(video: Video) {
        // A video without a canonical collection keeps whatever playlist was loaded before.
        val collectionId = video.canonicalCollectionId ?: return
        BrandInteractor.siteApiClient.collection(collectionId).videos()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ videos ->
                playlist = videos
                // Only a following video is reported to the glue. A failed request is dropped and
                // leaves playlist unchanged.
                playlistVideo(1)?.let(glue::notifyPlaylistLoaded)
            }, {})
            .addTo(disposables)
    }

    /**
     * Finds the current video in playlist and steps by offset. With [A, B, C] and video B, offset
     * -1 gives A and 1 gives C. From C, offset 1 gives null, as does any video that is not in the
     * list.
     */
    private fun playlistVideo(offset: Int): Video? =
        playlist.indexOfFirst { it.id == video?.id }.takeIf { it >= 0 }?.let { playlist.getOrNull(it + offset) }

    private fun onAction(action: Action) {
        when (action) {
            Action.StartPlayback -> video?.let(glue::startPlayback)
            is Action.RestartPlayback -> load(videoId, action.initialTimeCode)
            Action.SkipNext -> playlistVideo(1)?.let { load(it.id, 0) }
            // With no previous video, this reloads the current one from the start.
            Action.SkipPrevious -> load(playlistVideo(-1)?.id ?: videoId, 0)
            // it is the new fullscreen state, the opposite of the current flag. Entering
            // fullscreen locks sensor landscape, and leaving it releases the lock.
            Action.FullScreen -> (playerViewState.value?.isFullscreen != true).let {
                requestedOrientation = if (it) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                glue.notifyFullscreenStateChanged(it)
            }
            is Action.Subtitle -> {
                // Index 0 is the off entry, so which - 1 maps back to a track. Choosing 0 gives
                // getOrNull(-1), which is null and turns subtitles off. Choosing 2 selects the
                // second track.
                val labels = listOf(getString(R.string.video_player_subtitles_off)) + action.availableTextTracks.map { it.label }
                AlertDialog.Builder(this).setItems(labels.toTypedArray()) { _, which ->
                    glue.onTextTrackSelected(action.availableTextTracks.getOrNull(which - 1))
                }.show()
            }
            else -> Unit
        }
    }

    override fun onResume() {
        super.onResume()
        VHXApplication.castManager?.onResume()
        glue.addMediaRouteCallback()
    }

    override fun onPause() {
        super.onPause()
        VHXApplication.castManager?.onPause()
        glue.removeMediaRouteCallback()
        // While casting, playback keeps running because the cast device plays it.
        if (!playerAdapter.isCasting) glue.pause()
    }

    override fun onDestroy() {
        // Disposing first stops pending API results from reaching the glue after it is released.
        disposables.dispose()
        glue.release()
        playerAdapter.release()
        super.onDestroy()
    }

    /**
     * Answers the glue's MediaInfoProvider queries with the same playlist lookup the skip actions
     * use.
     */
    override fun hasNextMedia() = playlistVideo(1) != null

    override fun hasPreviousMedia() = playlistVideo(-1) != null

    override fun isTrailer() = intent.getBooleanExtra(EXTRA_IS_TRAILER, false)

    companion object {
        const val EXTRA_VIDEO_ID = "video_id"
        const val EXTRA_IS_TRAILER = "is_trailer"

        // The id and trailer flag put here are read back in onCreate and isTrailer.
        fun start(context: Context, videoId: Long, isTrailer: Boolean = false) = context.startActivity(
            Intent(context, PlayerActivity::class.java).putExtra(EXTRA_VIDEO_ID, videoId).putExtra(EXTRA_IS_TRAILER, isTrailer)
        )
    }
}
