/*
 * Wraps the Google Cast framework so a player can start, control and watch media on a cast
 * receiver. Session callbacks update a cached connection flag and attach the remote media callback
 * and progress listener once a session starts or resumes. Loading, playback commands, seeks and
 * subtitle changes run on the main thread through withRemoteMediaClient, using whatever client
 * exists at that moment. Results are sent to registered CastManagerListener objects by
 * triggerCastEvent, always on the main thread. onResume and onPause must be called in pairs, so
 * that listeners are added once and removed once.
 */
package com.valrebex.player.chromecast

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.util.Log
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.CastStatusCodes
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.TextTrackStyle
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.api.ResultCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valrebex.player.R
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttStreamProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject

/**
 * The constructor throws GooglePlayServicesNotAvailableException when Play Services reports
 * anything other than SUCCESS, so callers must catch it before they use casting.
 */
class CastManager
@Throws(GooglePlayServicesNotAvailableException::class)
constructor(context: Context) {

    companion object {
        /**
         * Routes with this exact name are left out of the device count in hasAvailableDevices.
         */
        const val GUEST_MODE_DEVICE_NAME = "Nearby device"
        /**
         * Compile-time switch for logEvent and for the logging in the track-change result; while
         * it is true every event is written to logcat.
         */
        private const val DEBUG = true
        private const val TAG = "CastManager"
    }

    // Each value maps to exactly one CastManagerListener method in triggerCastEvent; a new value
    // needs a new branch there, or the when expression will not compile.
    enum class CastEvent {
        ON_SESSION_STARTING,
        ON_SESSION_STARTED,
        ON_SESSION_START_FAILED,
        ON_SESSION_ENDING,
        ON_SESSION_ENDED,
        ON_SESSION_SUSPENDED,
        ON_SESSION_RESUMING,
        ON_SESSION_RESUMED,
        ON_SESSION_RESUME_FAILED,
        ON_VIDEO_LOADING_SUCCESS,
        ON_VIDEO_LOADING_CANCELED,
        ON_VIDEO_LOADING_FAILED,
        ON_VIDEO_PROGRESS_UPDATED,
        ON_VIDEO_PLAYBACK_FINISHED,
        ON_VIDEO_STARTED_BUFFERING,
        ON_VIDEO_FINISHED_BUFFERING,
        ON_VIDEO_RESUMED,
        ON_VIDEO_PAUSED
    }

    // Only the application context is kept, so the manager does not hold on to the Activity or
    // View context that was passed in.
    private val context: Context? = context.applicationContext
    private var playbackInfo: PlaybackInfo? = null
    // A blank chromecast_receiver_id resource falls back to the SDK's default media receiver, so
    // route discovery still finds devices when no custom receiver is configured.
    val mediaRouteSelector: MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(
        context.getString(R.string.chromecast_receiver_id).takeIf { it.isNotBlank() } ?: CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)).build()
    // A set, so adding the same listener twice has no effect; every access locks on the set
    // itself, because listeners may be added from other threads while dispatch runs on the main
    // thread.
    private val castManagerListeners = HashSet<CastManagerListener>()

    // The playing, paused and buffering caches are refreshed when listeners are registered, are
    // reset by setPlaybackInfo, and can be written from within the module.
    var isPlayingCache = false
        internal set
    var isPausedCache = false
        internal set
    var isBufferingCache = false
        internal set

    // Set while a setActiveMediaTracks request is pending; further selection requests made in that
    // time are dropped, not queued.
    internal var updatingTextTracks = false
    // Label of the subtitle track to apply, or that was applied; loadVideo sets it, and it is
    // cleared when a requested label matches no track.
    var currentTextTrackName: String? = null
        private set
    internal var finished = false

    // Read by isConnected only off the main thread; the session callbacks below are its only
    // writers.
    private var isConnectedCache = false
    // -1 means the position is unknown; it is set to the start time on load and then by progress
    // updates.
    var currentPosition: Long = -1
        private set
    internal var duration: Duration = Duration.UNKNOWN
    private var playbackSpeed: Double = 1.0

    // The Cast SDK calls this at the interval given in registerRemoteMediaClientListeners (1000
    // ms); any update clears the finished flag.
    private val progressListener = RemoteMediaClient.ProgressListener { progress, duration ->
        finished = false
        currentPosition = progress
        triggerCastEvent(CastEvent.ON_VIDEO_PROGRESS_UPDATED, progress.toInt())
    }

    /**
     * Repeat mode can be
     *   [MediaStatus.REPEAT_MODE_REPEAT_OFF],
     *   [MediaStatus.REPEAT_MODE_REPEAT_ALL],
     *   [MediaStatus.REPEAT_MODE_REPEAT_SINGLE],
     *   [MediaStatus.REPEAT_MODE_REPEAT_ALL_AND_SHUFFLE].
     */
    private var repeatMode = MediaStatus.REPEAT_MODE_REPEAT_OFF

    // Registered and unregistered together with progressListener, so both follow the same session
    // lifecycle.
    private val remoteMediaCallback: RemoteMediaClient.Callback = CastManagerRemoteMediaCallback(this)

    // onSessionStarting and onSessionResuming mark the session connected, while a failed start or
    // resume, suspension and ending clear the flag. The remote media client exists only once a
    // session has started or resumed, so listeners are registered at those two points.
    private val sessionManagerListener: SessionManagerListener<CastSession> = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) {
            isConnectedCache = true

            logEvent("onSessionStarting")
            triggerCastEvent(CastEvent.ON_SESSION_STARTING)
        }

        override fun onSessionStarted(session: CastSession, sessionId: String) {
            logEvent("onSessionStarted")
            registerRemoteMediaClientListeners()
            triggerCastEvent(CastEvent.ON_SESSION_STARTED)
        }

        override fun onSessionStartFailed(session: CastSession, error: Int) {
            isConnectedCache = false

            logEvent("onSessionStartFailed")
            triggerCastEvent(CastEvent.ON_SESSION_START_FAILED)
        }

        override fun onSessionEnding(session: CastSession) {
            logEvent("onSessionEnding")
            triggerCastEvent(CastEvent.ON_SESSION_ENDING)
        }

        override fun onSessionEnded(session: CastSession, error: Int) {
            isConnectedCache = false

            logEvent("onSessionEnded")
            playbackInfo = null
            triggerCastEvent(CastEvent.ON_SESSION_ENDED)
        }

        override fun onSessionResuming(session: CastSession, sessionId: String) {
            isConnectedCache = true

            logEvent("onSessionResuming")
            triggerCastEvent(CastEvent.ON_SESSION_RESUMING)
        }

        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            logEvent("onSessionResumed")
            registerRemoteMediaClientListeners()
            triggerCastEvent(CastEvent.ON_SESSION_RESUMED)
        }

        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            isConnectedCache = false

            logEvent("onSessionResumeFailed")
            triggerCastEvent(CastEvent.ON_SESSION_RESUME_FAILED)
        }

        override fun onSessionSuspended(session: CastSession, reason: Int) {
            isConnectedCache = false

            logEvent("onSessionSuspended")
            triggerCastEvent(CastEvent.ON_SESSION_SUSPENDED)
        }
    }

    // Touching castContext first makes the shared CastContext get created at construction, and any
    // failure there is swallowed by the getter; only then is Play Services availability checked.
    init {
        // Initializes the shared cast context up front.
        castContext
        throwIfPlayServicesNotAvailable(context)
    }

    @Throws(GooglePlayServicesNotAvailableException::class)
    private fun throwIfPlayServicesNotAvailable(context: Context) {
        val availability = GoogleApiAvailability.getInstance()
        val resultCode = availability.isGooglePlayServicesAvailable(context)
        if (resultCode != ConnectionResult.SUCCESS)
            throw GooglePlayServicesNotAvailableException(resultCode)
    }

    // Any Throwable from getSharedInstance becomes null, so every getter built on this one quietly
    // yields null instead of crashing.
    private val castContext: CastContext?
        get() {
            return try {
                context?.let { CastContext.getSharedInstance(it) }
            } catch (throwable: Throwable) {
                null
            }
        }

    private val sessionManager: SessionManager?
        get() = castContext?.sessionManager

    private val currentCastSession: CastSession?
        get() = sessionManager?.currentCastSession

    // Null whenever there is no current session; callers must handle that, which
    // withRemoteMediaClient does by skipping the block.
    internal val remoteMediaClient: RemoteMediaClient?
        get() = currentCastSession?.remoteMediaClient

    private val isMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    ///////////////////////////////////////////////////////////////////////////
    // Getters
    ///////////////////////////////////////////////////////////////////////////

    val isConnected: Boolean
        get() = if (isMainThread) {
            currentCastSession?.isConnected ?: false
        } else {
            isConnectedCache
        }

    // Returns the stored info; if none is stored, and only on the main thread, it is rebuilt from
    // the receiver's media custom data and cached. Off the main thread a missing value gives null.
    fun getPlaybackInfo(): PlaybackInfo? = playbackInfo
        ?: if (isMainThread) {
            fetchPlaybackInfo().also { this.playbackInfo = it }
        } else null

    fun getPlaybackSpeed(): Double = playbackSpeed

    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle related methods
    ///////////////////////////////////////////////////////////////////////////

    fun onResume() {
        sessionManager?.addSessionManagerListener(sessionManagerListener, CastSession::class.java)
        registerRemoteMediaClientListeners()
    }

    // Undoes onResume; the remote media client is read once into a local so both removals act on
    // the same instance.
    fun onPause() {
        sessionManager?.removeSessionManagerListener(sessionManagerListener, CastSession::class.java)
        val remoteMediaClient = remoteMediaClient
        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(remoteMediaCallback)
            remoteMediaClient.removeProgressListener(progressListener)
        }
    }

    fun clearTextTrackName() {
        currentTextTrackName = null
    }

    fun addCastManagerListener(listener: CastManagerListener) {
        castManagerListeners.apply {
            synchronized(this) {
                add(listener)
            }
        }
    }

    fun removeCastManagerListener(listener: CastManagerListener) {
        castManagerListeners.apply {
            synchronized(this) {
                remove(listener)
            }
        }
    }

    // Selecting the default route moves output back to the phone, which ends the cast route; this
    // is posted to the main thread because MediaRouter is used from there.
    fun disconnect() {
        AndroidSchedulers.mainThread().scheduleDirect {
            context?.let { context ->
                MediaRouter.getInstance(context)?.let { it.selectRoute(it.defaultRoute) }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Chromecast actions
    ///////////////////////////////////////////////////////////////////////////

    internal fun withRemoteMediaClient(block: (RemoteMediaClient) -> Unit) {
        AndroidSchedulers.mainThread().scheduleDirect {
            remoteMediaClient?.let { block(it) }
        }
    }

    // Resets position, duration and the state caches, so values from the previous video are not
    // reported for the new one.
    fun setPlaybackInfo(playbackInfo: PlaybackInfo?) {
        this.playbackInfo = playbackInfo
        currentPosition = -1L
        duration = Duration.UNKNOWN
        isPlayingCache = false
        isPausedCache = false
        isBufferingCache = false
    }

    // The speed is stored even without a session, so the next loadPlaybackInfo sends it as the
    // playback rate.
    fun setPlaybackSpeed(speed: Double) {
        playbackSpeed = speed
        remoteMediaClient?.setPlaybackRate(speed)
    }

    // State is reset right away on the calling thread, while the actual load is posted to the main
    // thread; the text track name is applied only after the load succeeds.
    fun loadVideo(playbackInfo: PlaybackInfo, textTrackName: String? = null) {
        setPlaybackInfo(playbackInfo)
        this.currentTextTrackName = textTrackName
        AndroidSchedulers.mainThread().scheduleDirect { loadPlaybackInfo(playbackInfo) }
    }

    // Must run on the main thread. Subtitle track ids are the list indices, so for tracks [en, fr]
    // the ids are 0 and 1, and setSelectedSubtitleByIndex later sends these same indices.
    private fun loadPlaybackInfo(playbackInfo: PlaybackInfo) {
        currentPosition = playbackInfo.initialTime

        val textTracks = ArrayList<MediaTrack>()
        playbackInfo.textTracks.forEachIndexed { index, textTrack ->
            textTracks += MediaTrack.Builder(index.toLong(), MediaTrack.TYPE_TEXT)
                .setName(textTrack.label)
                .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                .setContentId(textTrack.remoteUrl)
                .setLanguage(textTrack.label)
                .build()
        }

        // The video id serves as both content id and entity; castCustomMap travels as the media
        // custom data, which fetchPlaybackInfo reads back from the receiver.
        val mediaInfo = MediaInfo.Builder(playbackInfo.videoId.toString())
            .setEntity(playbackInfo.videoId.toString())
            .setMediaTracks(textTracks)
            .setCustomData(JSONObject(playbackInfo.castCustomMap))
            .build()

        try {
            val remoteMediaClient = remoteMediaClient

            // Without a session the load is reported as failed right away, with no retry.
            if (remoteMediaClient == null) {
                logEvent("onVideoLoadingFailed")
                triggerCastEvent(CastEvent.ON_VIDEO_LOADING_FAILED)
                return
            }

            // Request-level custom data always has siteId and gets userId only when a user id is
            // present.
            val customData = mutableMapOf(
                "siteId" to OttClient.instance.siteId
            )

            OttClient.instance.ottUserId?.also {
                customData["userId"] = it
            }

            val data = MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(true)
                .setCurrentTime(currentPosition)
                .setPlaybackRate(playbackSpeed)
                .setCredentials(OttClient.instance.getAccessToken.invoke())
                .setCredentialsType("bearer")
                .setCustomData(JSONObject(customData))
                .build()

            // REPLACED counts as success, so a load superseded by a later request still reports
            // ON_VIDEO_LOADING_SUCCESS.
            remoteMediaClient.load(data).setResultCallback(object : ResultCallback<RemoteMediaClient.MediaChannelResult> {
                override fun onResult(mediaChannelResult: RemoteMediaClient.MediaChannelResult) {
                    if (mediaChannelResult.status.isSuccess || mediaChannelResult.status.statusCode == CastStatusCodes.REPLACED) {
                        logEvent("onVideoLoadingSuccess")
                        triggerCastEvent(CastEvent.ON_VIDEO_LOADING_SUCCESS)

                        if (currentTextTrackName != null) {
                            setSelectedTextTrackName(currentTextTrackName)
                        }
                    } else {
                        logEvent("onVideoLoadingFailed with status: " + mediaChannelResult.status.statusCode)
                        triggerCastEvent(CastEvent.ON_VIDEO_LOADING_FAILED)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Returns null unless the receiver's custom data has a videoID key. Missing fields get
    // defaults; subtitles is a JSON string that becomes an empty list when absent, and duration is
    // read as seconds.
    private fun fetchPlaybackInfo(): PlaybackInfo? {
        return remoteMediaClient?.mediaInfo?.customData?.takeIf { it.has("videoID") }?.let { json ->
            val textTracks: List<TextTrack> = Gson().fromJson(
                json.optString("subtitles", "[]"),
                object : TypeToken<List<TextTrack>>() {}.type
            )

            val videoId = json.optLong("videoID")

            PlaybackInfo.Builder(OttStreamProvider(videoId), null).apply {
                setSubtitles(textTracks)
                setVideoId(videoId)
                setVideoTitle(json.optString("title", ""))
                setVideoDescription(json.optString("description", ""))
                setVideoDuration(Duration.fromSeconds(json.optLong("duration", 0)))
                setVideoThumbnail(json.optString("img", ""))
                setAccentColor(json.optString("color", ""))
                setIsLive(json.optBoolean("isLive", false))
            }.build()
        }
    }

    fun play() = withRemoteMediaClient { it.play() }

    fun pause() = withRemoteMediaClient { it.pause() }

    fun stop() = withRemoteMediaClient { it.stop() }

    // Prefers the known duration, then the duration in the receiver's custom data, and falls back
    // to UNKNOWN; with no session and no known duration the result is UNKNOWN.
    fun getVideoDuration(): Duration = duration.takeIf { it != Duration.UNKNOWN }
        ?: fetchPlaybackInfo()?.videoDuration
        ?: Duration.UNKNOWN

    // The timecode goes straight to MediaSeekOptions as the position, and the seek runs later on
    // the main thread.
    fun seekTo(timecode: Long) {
        val seekOptions = MediaSeekOptions.Builder().setPosition(timecode).build()
        seek(seekOptions)
    }

    // An infinite seek asks the receiver for the end of the seekable range, not a fixed position.
    fun seekToDefaultPosition() {
        val seekOptions = MediaSeekOptions.Builder().setIsSeekToInfinite(true).build()
        seek(seekOptions)
    }

    private fun seek(seekOptions: MediaSeekOptions) = withRemoteMediaClient { it.seek(seekOptions) }

    // Errors are only logged, so a button that cannot be set up stays as it is and no exception
    // reaches the caller.
    fun setUpMediaRouteButton(mediaRouteButton: MediaRouteButton) {
        try {
            CastButtonFactory.setUpMediaRouteButton((context ?: mediaRouteButton.context), mediaRouteButton)
            mediaRouteButton.routeSelector = mediaRouteSelector
        } catch (e: Exception) {
            Log.d(TAG, "Error while trying to setup media route button:  " + e.message)
        }
    }

    // Both conditions must hold: a matching route is available ignoring the default route, and the
    // routes not named GUEST_MODE_DEVICE_NAME, minus one, number more than zero. Example: three
    // routes with one guest route give 2 - 1 = 1, so the result is true when a route is also
    // available.
    fun hasAvailableDevices(): Boolean {
        val context = context ?: return false

        val isDeviceNearby: Boolean = MediaRouter.getInstance(context)
            ?.isRouteAvailable(mediaRouteSelector, MediaRouter.AVAILABILITY_FLAG_IGNORE_DEFAULT_ROUTE)
            ?: false

        val size: Int = MediaRouter.getInstance(context)
            ?.routes
            ?.count { it.name != GUEST_MODE_DEVICE_NAME }
            ?.minus(1)
            ?: 0

        return isDeviceNearby && size > 0
    }

    // Text gets a fully transparent background (alpha 0), white text and a black drop shadow; the
    // result is only logged.
    internal fun RemoteMediaClient.setupTextTrackStyle() {
        TextTrackStyle().apply {
            backgroundColor = Color.argb(0, 255, 255, 255)
            foregroundColor = Color.WHITE
            edgeType = TextTrackStyle.EDGE_TYPE_DROP_SHADOW
            edgeColor = Color.BLACK
        }.apply {
            this@setupTextTrackStyle.setTextTrackStyle(this).setResultCallback(object : ResultCallback<RemoteMediaClient.MediaChannelResult> {
                override fun onResult(mediaChannelResult: RemoteMediaClient.MediaChannelResult) {
                    logEvent("Updated text track style with success: " + mediaChannelResult.status.isSuccess)
                }
            })
        }
    }

    // Matches the label without regard to case. Example: tracks [English, French] and name
    // "french" give index 1; when nothing matches, the name is cleared and a null index clears the
    // active tracks.
    private fun setSelectedTextTrackName(textTrackName: String?) {
        val id = getPlaybackInfo()?.textTracks?.indexOfFirst { textTrackName != null && textTrackName.equals(it.label, true) }?.takeIf { it != -1 }
        currentTextTrackName = if (id != null) textTrackName else null
        setSelectedSubtitleByIndex(id)
    }

    // The index match ignores case, while the stored label comes from an exact id match; a null id
    // selects no track and clears the name.
    fun setSelectedTextTrackId(textTrackId: String?) {
        val id = getPlaybackInfo()?.textTracks?.indexOfFirst { textTrackId != null && textTrackId.equals(it.id, true) }?.takeIf { it != -1 }
        currentTextTrackName = getPlaybackInfo()?.textTracks?.firstOrNull { it.id == textTrackId }?.label
        setSelectedSubtitleByIndex(id)
    }

    @Deprecated("Use {@link #setSelectedTextTrackId(String)} instead")
    fun setSelectedSubtitle(index: Int) {
        // A negative index clears the active track.
        val value = if (index >= 0) index else null
        setSelectedSubtitleByIndex(value)
    }

    // Runs on the main thread; null sends an empty id array, which turns subtitles off, and the
    // flag is cleared only in the result callback, so a reply that never arrives blocks later
    // changes.
    private fun setSelectedSubtitleByIndex(index: Int?) = withRemoteMediaClient {
        if (!updatingTextTracks) {
            updatingTextTracks = true
            it.setActiveMediaTracks(
                if (index != null) longArrayOf(index.toLong()) else longArrayOf()
            ).setResultCallback(
                object : ResultCallback<RemoteMediaClient.MediaChannelResult> {
                    override fun onResult(mediaChannelResult: RemoteMediaClient.MediaChannelResult) {
                        if (DEBUG)
                            if (mediaChannelResult.status.isSuccess) {
                                logEvent("Media track changed successfully")
                            } else {
                                logEvent("Media track changed failed with code: " + mediaChannelResult.status.statusCode)
                            }
                        updatingTextTracks = false
                    }
                })
        }
    }

    // Runs from onResume and from onSessionStarted and onSessionResumed; buffering counts as
    // playing in the cache, and progress is reported every 1000 ms.
    private fun registerRemoteMediaClientListeners() = withRemoteMediaClient {
        isPlayingCache = it.isPlaying || it.isBuffering
        isPausedCache = remoteMediaClient?.isPaused ?: false
        it.registerCallback(remoteMediaCallback)
        it.addProgressListener(progressListener, 1000)
    }

    internal fun logEvent(message: String) {
        if (DEBUG) Log.d(TAG, message)
    }

    // Dispatch is posted to the main thread, whatever thread triggered the event. The set is
    // copied under the lock, so a listener may add or remove listeners during the callback without
    // breaking the iteration.
    internal fun triggerCastEvent(type: CastEvent, vararg eventParameter: Any) {
        AndroidSchedulers.mainThread().scheduleDirect {
            synchronized(castManagerListeners) {
                ArrayList(castManagerListeners).forEach {
                    when (type) {
                        CastEvent.ON_SESSION_STARTING -> it.onSessionStarting()
                        CastEvent.ON_SESSION_STARTED -> it.onSessionStarted()
                        CastEvent.ON_SESSION_START_FAILED -> it.onSessionStartFailed()
                        CastEvent.ON_SESSION_ENDING -> it.onSessionEnding()
                        CastEvent.ON_SESSION_ENDED -> it.onSessionEnded()
                        CastEvent.ON_SESSION_SUSPENDED -> it.onSessionSuspended()
                        CastEvent.ON_SESSION_RESUMING -> it.onSessionResuming()
                        CastEvent.ON_SESSION_RESUMED -> it.onSessionResumed()
                        CastEvent.ON_SESSION_RESUME_FAILED -> it.onSessionResumeFailed()
                        CastEvent.ON_VIDEO_LOADING_SUCCESS -> it.onVideoLoadingSuccess()
                        // Only a Number in the first parameter is forwarded; if it is missing or
                        // of another type, the progress update is skipped for that listener.
                        CastEvent.ON_VIDEO_PROGRESS_UPDATED -> (eventParameter.getOrNull(0) as? Number)?.let { progress -> it.onVideoProgressUpdated(progress.toLong()) }
                        CastEvent.ON_VIDEO_PLAYBACK_FINISHED -> it.onVideoPlaybackFinished()
                        CastEvent.ON_VIDEO_LOADING_CANCELED -> it.onVideoLoadingCanceled()
                        CastEvent.ON_VIDEO_LOADING_FAILED -> it.onVideoLoadingFailed()
                        CastEvent.ON_VIDEO_STARTED_BUFFERING -> it.onVideoStartedBuffering()
                        CastEvent.ON_VIDEO_FINISHED_BUFFERING -> it.onVideoFinishedBuffering()
                        CastEvent.ON_VIDEO_RESUMED -> it.onVideoPlaybackResumed()
                        CastEvent.ON_VIDEO_PAUSED -> it.onVideoPlaybackPaused()
                    }
                }
            }
        }
    }
}
