package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel
import java.util.Date

/** A viewer's comment on a video, as the signed-in user sees it (owner, blocked commenter). */
data class Comment(
    val id: Long = 0,
    val content: String? = null,
    val userId: Long = 0,
    val userName: String? = null,
    val createdAt: Date? = null,
    @SerializedName("deleted") val wasDeleted: Boolean = false,
    @SerializedName("is_owner") val currentUserIsOwner: Boolean = false,
    @SerializedName("user_blocked") val isUserBlocked: Boolean = false,
) : JSONModel()
