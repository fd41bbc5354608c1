/*
 * Fans analytics events out to a list of integrations, sets up Sentry and Crashlytics, and stamps
 * each event with device, session, user, site and product ids. Call initLibraries first. It fills
 * the integration list, takes the single semaphore permit and schedules the device-id lookup,
 * which gives the permit back. Event senders on io threads block in awaitDeviceId until the id is
 * set. Events from the player listener, sendEvent and searchPerformed are built, get any missing
 * video and collection titles from the site API, and are then handed to the integrations on the io
 * scheduler. About one in twenty logged errors is also sent to Sentry.
 */
package tv.vhx.api.analytics

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.valrebex.player.core.VimeoAnalyticsListener
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.api.models.video.Video
import tv.vhx.billing.BillingProduct
import tv.vhx.extension.debugLog
import tv.vhx.extension.isEmail
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.SiteConfiguration

object AnalyticsClient {

    /**
     * Filled only by initLibraries. Every fan-out walks it in insertion order, so the OTT
     * integration always comes first.
     */
    private val analyticsIntegrations by lazy { mutableListOf<AnalyticsIntegration<*>>() }

    /**
     * Returns the shared io pool. Separate scheduleDirect tasks may run in parallel and finish in
     * any order.
     */
    private val scheduler: Scheduler get() = Schedulers.io()

    /**
     * One permit that acts as a gate for deviceId. initLibraries takes it, initDeviceId releases
     * it once the id is known, and awaitDeviceId borrows it and hands it straight back.
     */
    private val semaphore = Semaphore(1)

    /**
     * Reading this before it is assigned throws, so event code reads it through awaitDeviceId.
     */
    lateinit var deviceId: String

    val platformId: Int = Branded.platformId

    /**
     * Time at which the current session was started; a new session is
     * created once more than 30 minutes have passed since then.
     */
    private var lastEventTime: Long = System.currentTimeMillis()

    /**
     * The id rotates only when this getter is read. Example: with a session started at minute 0,
     * reads at minutes 10 and 25 keep the id. A read at minute 31 creates a new UUID and restarts
     * the clock, so the next rotation comes after minute 61.
     */
    var sessionId: String = UUID.randomUUID().toString()
        get() {
            val sessionMinutes = 30L
            val sessionTimeout = TimeUnit.MINUTES.toMillis(sessionMinutes)
            if (System.currentTimeMillis() - lastEventTime > sessionTimeout) {
                lastEventTime = System.currentTimeMillis()
                field = UUID.randomUUID().toString()
            }
            return field
        }

    /**
     * sendScreenEvent compares against this with ==, so a repeat of the same screen with the same
     * ids is dropped.
     */
    var lastScreenEvent = ScreenEvent(Screen.NONE, null, null,null)
    /**
     * Set on each VIDEO_DETAIL screen and read by the player listener to fill collection and
     * product ids.
     */
    var lastVideoDetailsIdSet = VideoDetailIdSet(null, null, null)
    /**
     * Middle fallback in finalProductId, between an explicit id and Branded.productId.
     */
    var defaultProductId: Long? = null

    private val platformType      : String by lazy { "android" }
    private val deviceType        : String by lazy { Device.type.name.lowercase() }
    private val anonymousUserId   : String by lazy { "anonymous" }
    /**
     * Null when getInstance throws, which is why every use goes through a safe call.
     */
    private val crashlytics       : FirebaseCrashlytics? by lazy {
        try {
            FirebaseCrashlytics.getInstance()
        } catch (exception: Exception) {
            null
        }
    }

    /**
     * One-shot flag. identify clears it and then sends the account events.
     */
    var hasCreatedAccount : Boolean = false

    /**
     * Example: (3, default 7) gives 3, (null, default 7) gives 7, and (null, no default) gives
     * Branded.productId.
     */
    fun finalProductId(productId: Long?): Long = (productId ?: defaultProductId ?: Branded.productId)

    fun initLibraries() {
        val context = VHXApplication.context

        analyticsIntegrations.add(OTTAnalyticsIntegration())

        // If the Firebase integration fails to construct, the error is printed and the app runs
        // without it.
        try {
            analyticsIntegrations.add(FirebaseAnalyticsIntegration(context))
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        // The permit is taken before the lookup is scheduled, so an event sent meanwhile waits for the id.
        semaphore.acquireUninterruptibly()
        // Returns at once. The permit taken above stays held until the scheduled lookup sets
        // deviceId.
        initDeviceId()
        initSentry()
        crashlytics?.setCrashlyticsCollectionEnabled(true)

        // Facebook is added only when an app id is configured and the device is not a TV.
        // Otherwise its tracking is switched off.
        if (Branded.facebookAppId != null && Device.type != Device.Type.TV) {
            analyticsIntegrations.add(FacebookAnalyticsIntegration(context))
        } else {
            FacebookAnalyticsIntegration.disableTracking()
        }

        // Kept in a val so Branch can get Segment's anonymousId. It is null when no write key is
        // configured.
        val segmentIntegration = Branded.segmentWriteKey?.let { segmentWriteKey ->
            SegmentAnalyticsIntegration(
                context = context,
                writeKey = segmentWriteKey,
                heartbeatFrequency = Branded.segmentHeartbeatFrequency,
                sendUserId = Branded.segmentSendUserId
            ).also { analyticsIntegrations.add(it) }
        }

        if (Branded.branchKey != null && Device.type != Device.Type.TV) {
            analyticsIntegrations.add(BranchAnalyticsIntegration(context, segmentIntegration?.anonymousId))
        } else {
            BranchAnalyticsIntegration.disableTracking(context)
        }

        // Runs after every integration has been added, as a single io task that initializes them
        // one after another.
        forEachIntegrationAsync { it.initialize() }

        // Attaches any stored customer to the tools at startup.
        identify()
    }

    var vimeoAnalyticsListener: VimeoAnalyticsListener = object : VimeoAnalyticsListener {
        override fun onEventDeliverySuccess(analyticsMap: Map<String, Any>) {
            // A map that fromMap cannot turn into an event gives null, and the delivery is
            // dropped.
            AnalyticsEvent.fromMap(analyticsMap)?.let { event ->
                event.siteId = Branded.siteId.toLong()

                VHXApplication.preferences.userEmail.let { email ->
                    event.userEmail = if (email.isEmail()) { email } else { null }
                }

                // Example: versionName "5.2.0" becomes "v5.2.0". sendEvent and searchPerformed use
                // the same format.
                event.platformVersion = "v" + VHXApplication.versionName
                // Video events of the last opened video detail take its collection and product ids
                if (event is AnalyticsVideoEvent && event.videoId == lastVideoDetailsIdSet.videoId) {
                    event.collectionId = lastVideoDetailsIdSet.collectionId
                    // Use Branded product ID if last set productId is null
                    event.productId = lastVideoDetailsIdSet.productId ?: Branded.productId
                }

                // Waiting for the device id and title lookups may take a while, so enrichment and
                // delivery run off the player callback thread.
                scheduler.scheduleDirect {
                    // Blocks this io thread, not the player callback, until the device id is
                    // resolved.
                    event.deviceId = awaitDeviceId()
                    updateVideoAndCollectionTitles(event)
                    forEachIntegrationAsync { it.trackEvent(event) }
                }
            }
        }
    }

    /**
     * Resolves the device id in the background. The caller takes the semaphore first, and it
     * stays acquired until the id is set, so events can wait for it.
     */
    private fun initDeviceId() = scheduler.scheduleDirect {
        // The Disposable of the scheduled task is the function's result. initLibraries ignores it.
        try {
            // The permit is released on every path below, including the exception path, so
            // waiting events are never blocked for good.
            if (VHXApplication.wasInstalledFromAmazon) {
                // Only used for Amazon installs. A null advertising id falls back to the random
                // device id stored in preferences.
                val advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(VHXApplication.context).id
                deviceId = advertisingId ?: VHXApplication.preferences.randomDeviceId

                semaphore.release()
            } else {
                // The Firebase id is a Task, so deviceId is set and the permit released later, in
                // one of its listeners.
                val deviceIdTask = FirebaseInstallations.getInstance().id

                deviceIdTask.addOnSuccessListener { firebaseId: String ->
                    deviceId = firebaseId
                    semaphore.release()
                }.addOnFailureListener {
                    deviceId = VHXApplication.preferences.randomDeviceId

                    semaphore.release()
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()

            // Covers throws such as a failing advertising-id lookup, so a fallback id is still
            // set.
            deviceId = VHXApplication.preferences.randomDeviceId

            semaphore.release()
        }
    }

    /**
     * The base URL defaults to the stored one and only affects the environment chosen below.
     */
    fun initSentry(baseUrl: String = VHXApplication.preferences.baseUrl) {
        SentryAndroid.init(VHXApplication.context, { options ->
            options.dsn = when {
                // Fire TV is tested before the generic TV type, so a device matching both gets the
                // Fire TV DSN.
                Device.isFireTv               -> VHXApplication.getString(R.string.ott_fire_tv_dsn)
                Device.type == Device.Type.TV -> VHXApplication.getString(R.string.ott_android_tv_dsn)
                else                          -> VHXApplication.getString(R.string.ott_android_dsn)
            }

            options.environment = when {
                // QA servers and test sites always report "debug", whatever the base URL.
                VHXApplication.isUsingQaServer || Branded.isTestSite -> "debug"
                baseUrl == "https://api.ott.example" -> "production"
                else -> {
                    // Keeps the last digit found in the base URL; without a digit the URL is kept as is
                    val lastDigitPattern = ".*([0-9]+).*"
                    val substitutedUrl  = baseUrl.replaceFirst(Regex(lastDigitPattern), "$1")

                    "qa$substitutedUrl"
                }
            }

            options.release = Branded.ottVersion

            // ANR reporting is off while automatic session tracking is on.
            options.isAnrEnabled = false
            options.isEnableAutoSessionTracking = true
        })

        // The Sentry user is set only when analytics tools are enabled, falling back to
        // "anonymous" when no user id is stored.
        if (Branded.enableAnalyticsTools) {
            val user = User()
            user.id = VHXApplication.preferences.userId ?: anonymousUserId

            Sentry.setUser(user)
        }

        // These tags are set on every call, whether or not analytics tools are enabled.
        Sentry.setTag("svod_id", Branded.productId.toString())
        Sentry.setTag("site_id", Branded.siteId.toString())
        Sentry.setTag("site_title", Branded.appName)
        Sentry.setTag("app_version", Branded.ottVersion)
    }

    /**
     * Returns the Disposable of the io task that pushes the new settings to each integration.
     */
    fun updateIntegrationsSettings(siteConfiguration: SiteConfiguration): Disposable =
        forEachIntegrationAsync { it.updateSettings(siteConfiguration) }

    // Failures of a single integration are printed and don't stop the others
    private fun forEachIntegration(block: (AnalyticsIntegration<*>) -> Unit) {
        for (integration in analyticsIntegrations) {
            // runCatching catches any Throwable from one integration. Only its stack trace is
            // printed before the loop moves on.
            runCatching { block(integration) }.exceptionOrNull()?.printStackTrace()
        }
    }

    /**
     * One io task runs the block for all integrations in sequence, not one task per integration.
     */
    private fun forEachIntegrationAsync(block: (AnalyticsIntegration<*>) -> Unit): Disposable =
        scheduler.scheduleDirect { forEachIntegration(block) }

    /**
     * Changes the event in place and makes blocking network calls. That is why every caller runs
     * it inside an io task. Events without a videoId are left untouched.
     */
    private fun updateVideoAndCollectionTitles(event: AnalyticsEvent) {
        if (event.videoId != null) {
            // The lazy delegate fetches the video at most once, and only if a branch below reads
            // it. A failed fetch gives null.
            val eventVideo: Video? by lazy {
                event.videoId?.let { videoId ->
                    runCatching { BrandInteractor.siteApiClient.video(videoId).get() }.getOrNull()
                }
            }

            // Update the video title if needed
            if (event.videoTitle == null)
                // This read is the first one that can trigger the video fetch.
                event.videoTitle = eventVideo?.title

            // Update the collection id and title if needed
            if (event.collectionId == null) {
                // No collection ID is stored in the event, fetch it from the API

                // Try to get the collection id from the canonical ID
                val canonicalCollectionId = eventVideo?.canonicalCollectionId

                // When the video has no canonical collection, or could not be fetched, the event
                // keeps no collection id.
                if (canonicalCollectionId != null) {
                    // Found a collection id
                    event.collectionId = canonicalCollectionId
                    // Get the matching title, if possible
                    event.collectionTitle = eventVideo?.metadata?.analyticsParentName
                }
                // Else, we couldn't find a collection ID
            } else if (event.collectionTitle == null) {
                // Collection ID was found, but no Title
                val currentCollectionId = event.collectionId

                // If the video fetch failed, the right side is null while the id is not. The code
                // then falls through to the collection API call.
                if (currentCollectionId == eventVideo?.canonicalCollectionId) {
                    // Canonical collection ID is the same as the event's,
                    // reuse the metadata analyticsParentName and skip API call
                    event.collectionTitle = eventVideo?.metadata?.analyticsParentName
                } else {
                    // try to get the appropriate title from the collection
                    event.collectionTitle = (
                            if (currentCollectionId == null) null
                            else {
                                // Any exception is ignored here, only the call result matters.
                                try {
                                    // Either a null collection or a null analyticsTitle leaves the
                                    // title null.
                                    BrandInteractor.siteApiClient.collection(currentCollectionId)?.analyticsTitle
                                } catch (t: Throwable) {
                                    null
                                }
                            })
                }
            }
        }
    }

    /* Analytics Tools */

    fun identify() {
        // With no stored customer, only the account-creation events below can run.
        VHXApplication.preferences.customer?.let { customer ->
            val trackedCustomer = if (!Branded.enableAnalyticsTools) null else customer

            trackedCustomer?.let {
                // A customer without an id skips all identification.
                val userId : String = it.id ?: return@let

                // Length greater than 1 doesn't imply anything, it's just to avoid empty strings
                if (userId.length <= 1) return@let

                // Example: id "7" is skipped by the check above, while "42" reaches Crashlytics,
                // Sentry and the integrations.
                crashlytics?.setUserId(userId)

                // Sentry
                Sentry.setUser(User().apply { id = userId })

                // Falls back to the email stored in preferences when the customer has none.
                val altEmail    = customer.email ?: VHXApplication.preferences.userEmail
                val altUsername = customer.userName
                val ssoId       = customer.ssoId

                // The ssoId is only sent when SSO is enabled
                val altSsoId : String? = (if (!VHXApplication.preferences.ssoEnabled) { null } else { ssoId })

                forEachIntegrationAsync { integration -> integration.identify(userId, altSsoId, altEmail, altUsername) }
            }
        }

        if (hasCreatedAccount) {
            // The flag is cleared before sending, so a later identify call does not repeat the
            // events.
            hasCreatedAccount = false

            sendEvent(PlatformEventType.ACCOUNT_CREATED)

            // Free sites also report a completed registration.
            if (Branded.isFree)
                sendEvent(PlatformEventType.REGISTRATION_COMPLETED)
        }
    }

    fun reset() {
        // When analytics tools are disabled, nothing is reset, including the integrations.
        if (!Branded.enableAnalyticsTools) { return }

        // Sentry
        Sentry.setUser(User().apply { id = anonymousUserId })

        // Crashlytics
        crashlytics?.setUserId("")

        // Assigning null to the instance field actually removes the user
        Sentry.setUser(null)

        forEachIntegrationAsync { it.reset() }
    }

    fun sendScreenEvent(screen: Screen, videoId: Long?, contextParent: ContextParent? = null) {
        // A Collection parent supplies collectionId and a Product parent supplies productId. Any
        // other parent, or null, leaves both null.
        sendScreenEvent(screen, (contextParent as? ContextParent.Collection)?.id, videoId, (contextParent as? ContextParent.Product)?.id)
    }

    fun sendScreenEvent(screen: Screen, collectionId: Long? = null, videoId: Long? = null, productId: Long? = null) {
        // The product id is resolved before comparing. Example: an earlier event with productId
        // null resolved to Branded id 5, so a new event with an explicit 5 is treated as a
        // duplicate.
        val newScreenEvent = ScreenEvent(screen, collectionId, videoId, finalProductId(productId))
        if (newScreenEvent == lastScreenEvent) {
            return
        }

        lastScreenEvent = newScreenEvent

        // Passes the raw productId. sendEvent resolves it again with finalProductId.
        sendEvent(PlatformEventType.SCREEN, screen, collectionId, videoId = videoId, productId = productId)

        // Send Communications Confirmation view event
        if(screen == Screen.ACCOUNT_CREATION) {
            sendEvent(PlatformEventType.COMMUNICATIONS_CONFIRMATION_VIEW)
        }

        when (screen) {
            Screen.VIDEO_DETAIL -> {
                // Stores the raw productId, which may be null. The player listener then falls back
                // to Branded.productId.
                lastVideoDetailsIdSet = VideoDetailIdSet(videoId, collectionId, productId)

                Sentry.addBreadcrumb("onVideo ${videoId}")
            }

            Screen.COLLECTION_DETAIL -> {
                Sentry.addBreadcrumb("onCollection ${collectionId}")
            }

            else -> {
                Sentry.addBreadcrumb("onView ${screen.value}")
            }
        }
    }

    /**
     * Generates overloads for Java callers. The result is the Disposable of the io task that
     * builds and sends the event.
     */
    @JvmOverloads
    fun sendEvent(platformEventType: PlatformEventType, screen: Screen? = null, collectionId: Long? = null, collectionTitle: String? = null, videoId: Long? = null, videoTitle: String? = null, extraId: Long? = null, productId: Long? = null) = scheduler.scheduleDirect {
        // Wait until the device id has been resolved
        awaitDeviceId()

        // It is true only when no real screen is given and the event type has no fixed screen; the
        // screen field is then null. Otherwise a fixed screen wins over the given one, and NONE is
        // still turned into null.
        val shouldSendScreen = ((screen == Screen.NONE || screen == null) && platformEventType.fixedScreen(VHXApplication.preferences.isLoggedIn) == null)

        // Timestamps are whole seconds, e.g. 12_345 ms becomes 12. The title fields are kept only
        // when their id is present.
        val platformEvent = AnalyticsPlatformEvent(
                timestamp           = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
                eventName           = platformEventType.value,
                category            = "platform",
                platformId          = platformId,
                userId              = VHXApplication.preferences.userId,
                userEmail           = VHXApplication.preferences.userEmail.let { if (it.isEmail()) { it } else { null } },
                deviceId            = deviceId,
                sessionId           = sessionId,
                deviceType          = deviceType,
                platformType        = platformType,
                platformVersion     = "v" + VHXApplication.versionName,
                screen              = if (shouldSendScreen) null else (platformEventType.fixedScreen(VHXApplication.preferences.isLoggedIn) ?: screen)?.takeUnless { it == Screen.NONE }?.value,
                productId           = finalProductId(productId),
                siteId              = Branded.siteId.toLong(),
                videoId             = videoId ?: extraId,
                videoTitle          = if (videoId == null) null else videoTitle,
                collectionId        = collectionId,
                collectionTitle     = if (collectionId == null) null else collectionTitle
        )

        // Runs before the integrations are called, so they all get the same enriched event.
        updateVideoAndCollectionTitles(platformEvent)

        forEachIntegrationAsync { it.trackEvent(platformEvent) }
    }

    fun logException(newThrowable: Throwable?) {
        // A null argument is replaced by an UnknownError, so something is always logged.
        val throwable = newThrowable ?: UnknownError("No Throwable was provided")

        "[Caught Exception]".debugLog(throwable.toString())

        // Math.random() is in [0, 1), so about one call in twenty reaches Sentry. Every call is
        // debug-logged.
        if (Math.random() < 0.05) {
            Sentry.captureException(throwable)
        }
    }

    fun logUndeliveredException(throwable: Throwable) {
        "[Undelivered]".debugLog(throwable.toString())

        if (Math.random() < 0.05) {
            Sentry.captureMessage("[Undelivered] ${throwable}", SentryLevel.WARNING)
        }
    }

    /**
     * Example: ("/videos", 404) logs "/videos 404 HTTP_NOT_FOUND".
     */
    fun logApiFailure(encodedPath: String, statusCode: Int) {
        "[API Failure]".debugLog("${encodedPath} ${statusCode} ${getHttpStatusName(statusCode)}")

        if (Math.random() < 0.05) {
            Sentry.captureMessage("[API Failure] ${encodedPath} ${statusCode} ${getHttpStatusName(statusCode)}", SentryLevel.DEBUG)
        }
    }

    fun registerPushToken(token: String) {
        // Runs on the caller's thread, not the io scheduler.
        forEachIntegration { it.registerPushToken(token) }
    }

    fun lastTappedSubscription(subscription: BillingProduct?, screen: Screen) {
        scheduler.scheduleDirect {
            // Integrations are told about the tap even when the subscription is null. The platform
            // event is sent only for a real one, as a further io task.
            forEachIntegration { it.lastTappedSubscription(subscription) }

            if (subscription != null) {
                sendEvent(PlatformEventType.SUBSCRIBE_TAPPED, screen)
            }
        }
    }

    fun lastTappedInApp(tvodId : Long, inAppProduct: BillingProduct?, isPurchase: Boolean) {
        scheduler.scheduleDirect {
            forEachIntegration { it.lastTappedInApp(inAppProduct, isPurchase) }

            if (inAppProduct != null) {
                // The tvodId is sent as the event's product id.
                sendEvent(PlatformEventType.PURCHASE_SELECTED, productId = tvodId)
            }
        }
    }

    fun searchPerformed(searchQuery: String) = scheduler.scheduleDirect {
        // Unlike sendEvent, this skips title enrichment, always uses Branded.productId, and waits
        // for the device id inline.
        val platformEvent = AnalyticsPlatformEvent(
                timestamp           = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
                eventName           = PlatformEventType.SEARCH.value,
                category            = "platform",
                platformId          = platformId,
                userId              = VHXApplication.preferences.userId,
                userEmail           = VHXApplication.preferences.userEmail.let { if (!it.isEmail()) { null } else { it } },
                deviceId            = awaitDeviceId(),
                sessionId           = sessionId,
                deviceType          = deviceType,
                platformType        = platformType,
                platformVersion     = "v" + VHXApplication.versionName,
                screen              = Screen.SEARCH.value,
                productId           = Branded.productId,
                siteId              = Branded.siteId.toLong(),
                videoId             = null,
                videoTitle          = null,
                collectionId        = null,
                collectionTitle     = null,
                searchQuery         = searchQuery
        )

        // Search events go only to Segment integrations.
        analyticsIntegrations.filterIsInstance<SegmentAnalyticsIntegration>().forEach { it.trackEvent(platformEvent) }
    }

    /** The device id; called on an io thread, it waits for initDeviceId to resolve it first. */
    private fun awaitDeviceId(): String {
        // Fast path once the id is set. Otherwise acquire blocks until initDeviceId releases the
        // permit, and the permit is returned at once so other waiters also get through.
        if (!this::deviceId.isInitialized) {
            semaphore.acquire()
            semaphore.release()
        }
        return deviceId
    }

    private fun getHttpStatusName(status: Int): String {
        // Codes with a HttpURLConnection constant map to that constant's name, and a few later
        // codes are listed by number. Any other code comes back as its number, e.g. 499 gives
        // "499".
        return when (status) {
            HttpURLConnection.HTTP_ACCEPTED -> "HTTP_ACCEPTED"
            HttpURLConnection.HTTP_BAD_GATEWAY -> "HTTP_BAD_GATEWAY"
            HttpURLConnection.HTTP_BAD_METHOD -> "HTTP_BAD_METHOD"
            HttpURLConnection.HTTP_BAD_REQUEST -> "HTTP_BAD_REQUEST"
            HttpURLConnection.HTTP_CLIENT_TIMEOUT -> "HTTP_CLIENT_TIMEOUT"
            HttpURLConnection.HTTP_CONFLICT -> "HTTP_CONFLICT"
            HttpURLConnection.HTTP_CREATED -> "HTTP_CREATED"
            HttpURLConnection.HTTP_ENTITY_TOO_LARGE -> "HTTP_ENTITY_TOO_LARGE"
            HttpURLConnection.HTTP_FORBIDDEN -> "HTTP_FORBIDDEN"
            HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> "HTTP_GATEWAY_TIMEOUT"
            HttpURLConnection.HTTP_GONE -> "HTTP_GONE"
            HttpURLConnection.HTTP_INTERNAL_ERROR -> "HTTP_INTERNAL_ERROR"
            HttpURLConnection.HTTP_LENGTH_REQUIRED -> "HTTP_LENGTH_REQUIRED"
            HttpURLConnection.HTTP_MOVED_PERM -> "HTTP_MOVED_PERM"
            HttpURLConnection.HTTP_MOVED_TEMP -> "HTTP_MOVED_TEMP"
            HttpURLConnection.HTTP_MULT_CHOICE -> "HTTP_MULTIPLE_CHOICE"
            HttpURLConnection.HTTP_NOT_ACCEPTABLE -> "HTTP_NOT_ACCEPTABLE"
            HttpURLConnection.HTTP_NOT_AUTHORITATIVE -> "HTTP_NOT_AUTHORITATIVE"
            HttpURLConnection.HTTP_NOT_FOUND -> "HTTP_NOT_FOUND"
            HttpURLConnection.HTTP_NOT_IMPLEMENTED -> "HTTP_NOT_IMPLEMENTED"
            HttpURLConnection.HTTP_NOT_MODIFIED -> "HTTP_NOT_MODIFIED"
            HttpURLConnection.HTTP_NO_CONTENT -> "HTTP_NO_CONTENT"
            HttpURLConnection.HTTP_OK -> "HTTP_OK"
            HttpURLConnection.HTTP_PARTIAL -> "HTTP_PARTIAL"
            HttpURLConnection.HTTP_PAYMENT_REQUIRED -> "HTTP_PAYMENT_REQUIRED"
            HttpURLConnection.HTTP_PRECON_FAILED -> "HTTP_PRECONDITION_FAILED"
            HttpURLConnection.HTTP_PROXY_AUTH -> "HTTP_PROXY_AUTH"
            HttpURLConnection.HTTP_REQ_TOO_LONG -> "HTTP_REQ_TOO_LONG"
            HttpURLConnection.HTTP_RESET -> "HTTP_RESET"
            HttpURLConnection.HTTP_SEE_OTHER -> "HTTP_SEE_OTHER"
            HttpURLConnection.HTTP_UNAUTHORIZED -> "HTTP_UNAUTHORIZED"
            HttpURLConnection.HTTP_UNAVAILABLE -> "HTTP_UNAVAILABLE"
            HttpURLConnection.HTTP_UNSUPPORTED_TYPE -> "HTTP_UNSUPPORTED_TYPE"
            HttpURLConnection.HTTP_USE_PROXY -> "HTTP_USE_PROXY"
            HttpURLConnection.HTTP_VERSION -> "HTTP_VERSION"
            416 -> "HTTP_REQUESTED_RANGE_NOT_SATISFIABLE"
            417 -> "HTTP_EXPECTATION_FAILED"
            418 -> "HTTP_I_AM_A_TEAPOT"
            421 -> "HTTP_MISDIRECTED_REQUEST"
            422 -> "HTTP_UNPROCESSABLE_ENTITY"
            423 -> "HTTP_LOCKED"
            424 -> "HTTP_FAILED_DEPENDENCY"
            425 -> "HTTP_RESERVED_FOR_WEBDAV_ADVANCED_COLLECTIONS_EXPIRED_PROPOSAL"
            426 -> "HTTP_UPGRADE_REQUIRED"
            428 -> "HTTP_PRECONDITION_REQUIRED"
            429 -> "HTTP_TOO_MANY_REQUESTS"
            431 -> "HTTP_REQUEST_HEADER_FIELDS_TOO_LARGE"
            451 -> "HTTP_UNAVAILABLE_FOR_LEGAL_REASONS"
            506 -> "HTTP_VARIANT_ALSO_NEGOTIATES_EXPERIMENTAL"
            507 -> "HTTP_INSUFFICIENT_STORAGE"
            508 -> "HTTP_LOOP_DETECTED"
            510 -> "HTTP_NOT_EXTENDED"
            511 -> "HTTP_NETWORK_AUTHENTICATION_REQUIRED"
            else -> status.toString()
        }
    }
}
