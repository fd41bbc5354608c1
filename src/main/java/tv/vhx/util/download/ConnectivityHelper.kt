/*
 * Reports whether the active network is connected. A missing connectivity service or no active
 * network gives false.
 */
package tv.vhx.util.download

import android.content.Context
import android.net.ConnectivityManager
import tv.vhx.VHXApplication

object ConnectivityHelper {
    @Suppress("DEPRECATION")
    val hasNetworkAccess: Boolean
        get() = (VHXApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.activeNetworkInfo?.isConnected == true
}
