package tv.vhx.api.analytics

/** The screens analytics events name; [value] is what is sent. */
enum class Screen(val value: String) {
    NONE(""),
    VIDEO_DETAIL("video_detail"),
    COLLECTION_DETAIL("collection_detail"),
    SEARCH("search"),
    ACCOUNT_CREATION("account_creation"),
    LOGIN("login"),
    FORGOT_PASSWORD("forgot_password"),
    KNOWLEDGE_BASE("knowledge_base"),
    CONTACT_FORM("contact_form"),
}

/** Platform events; some always belong to one screen, whatever screen they are sent from. */
enum class PlatformEventType(val value: String) {
    SCREEN("screen"),
    ACCOUNT_CREATED("account_created"),
    REGISTRATION_COMPLETED("registration_completed"),
    COMMUNICATIONS_CONFIRMATION_VIEW("communications_confirmation_view"),
    SUBSCRIBE_TAPPED("subscribe_tapped"),
    PURCHASE_SELECTED("purchase_selected"),
    SEARCH("search"),
    EXTRA_VIEWED("extra_viewed");

    /** The screen this event is always reported on, or null when the sender's screen is used. */
    fun fixedScreen(isLoggedIn: Boolean): Screen? = when (this) {
        // These events always count as account creation, whatever screen sends them.
        ACCOUNT_CREATED, REGISTRATION_COMPLETED, COMMUNICATIONS_CONFIRMATION_VIEW -> Screen.ACCOUNT_CREATION
        // Tapping subscribe while signed out counts as account creation. While signed in, it stays
        // on the sender's screen.
        SUBSCRIBE_TAPPED -> if (isLoggedIn) null else Screen.ACCOUNT_CREATION
        SEARCH -> Screen.SEARCH
        else -> null
    }
}

/**
 * Any of the ids may be null.
 */
data class ScreenEvent(val screen: Screen, val collectionId: Long?, val videoId: Long?, val productId: Long?)

data class VideoDetailIdSet(val videoId: Long?, val collectionId: Long?, val productId: Long?)
