package tv.vhx

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/** The receiver app for the Cast framework (manifest meta-data); the default one if none is set. */
class CastOptionsProvider : OptionsProvider {
    /**
     * A blank receiver id string falls back to the default media receiver, so casting still works
     * without a custom receiver.
     */
    override fun getCastOptions(context: Context): CastOptions = CastOptions.Builder()
        .setReceiverApplicationId(
            context.getString(R.string.chromecast_receiver_id).ifBlank { CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID }
        )
        .build()

    /**
     * No session providers are added beyond the Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
