package tv.vhx.api.models.customer

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel

/** The signed-in customer as the API returns it. */
data class Customer(
    val id: String? = null,
    val email: String? = null,
    @SerializedName("name") val userName: String? = null,
    @SerializedName("sso_id") val ssoId: String? = null,
) : JSONModel()
