/*
 * Draws a centred message with a button for player errors. Each ErrorType carries the string
 * resource of its message.
 */
package tv.vhx.video

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import tv.vhx.R

/** The player's error screen: what went wrong and, unless access is refused, a retry button. */
class VideoErrorView(context: Context) : LinearLayout(context) {

    enum class ErrorType(@StringRes val messageRes: Int) {
        TIMEOUT(R.string.video_player_error_timeout_text),
        NETWORK(R.string.video_player_error_network_text),
        GENERIC(R.string.video_player_error_generic_text),
        CAST(R.string.video_player_error_cast_text),
        ACCESS(R.string.video_player_error_access_text),
    }

    private val message = TextView(context)
    private val button = Button(context).apply { setText(R.string.video_player_error_button) }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(message)
        addView(button)
    }

    fun show(errorType: ErrorType?, onButtonPressed: (ErrorType) -> Unit) {
        // A null type hides the view and returns before the message or the button is touched.
        isVisible = errorType != null
        errorType ?: return
        message.setText(errorType.messageRes)
        // Hidden only for ACCESS. Any other type shows the button again, so reusing the view after
        // an ACCESS error brings it back.
        button.isVisible = errorType != ErrorType.ACCESS
        // The listener is replaced on each call and passes back the type shown, so the caller
        // decides what a retry does for that error.
        button.setOnClickListener { onButtonPressed(errorType) }
    }
}
