/*
 * Sets up app-wide state once in onCreate and exposes it statically through the companion:
 * context, preferences, brand and device setup, analytics libraries and an optional CastManager.
 * The companion's context and preferences helpers throw UninitializedPropertyAccessException if
 * used before onCreate has set them.
 */
package tv.vhx

import android.app.Application
import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.valrebex.player.chromecast.CastManager
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.Preferences

class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
        preferences = Preferences(this)
        Branded.init(resources)
        Device.init(this)
        AnalyticsClient.initLibraries()
        // Any exception from the CastManager constructor leaves castManager null instead of
        // stopping app start-up.
        castManager = try { CastManager(this) } catch (e: Exception) { null }
    }

    companion object {
        lateinit var context: Context
            private set
        lateinit var preferences: Preferences
            private set
        /** Null where Google Play services are missing (cast is then not offered). */
        var castManager: CastManager? = null

        /**
         * Lazily created once; posts run on the main thread.
         */
        val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

        val res: Resources get() = context.resources

        fun getString(@StringRes id: Int): String = context.getString(id)

        fun getColor(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)

        fun showToast(@StringRes id: Int) = Toast.makeText(context, id, Toast.LENGTH_SHORT).show()

        val versionName: String
            get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: Branded.ottVersion

        val wasInstalledFromAmazon: Boolean
            get() = @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName)
                ?.startsWith("com.amazon") == true

        /** True when the API base URL is not the production one. */
        val isUsingQaServer: Boolean
            get() = !preferences.baseUrl.startsWith("https://api.vhx.tv")

    }
}
