/*
 * Builds a full-size overlay in code: a message, a retry button and a hidden spinner, stacked and
 * centred on the theme's background colour. A caller adds it with showOnContainer and wires retry.
 * startLoading swaps the button for the spinner while a retry runs. stopLoading swaps them back,
 * and dismiss removes the overlay.
 */
package tv.vhx.util.connectivity

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

/** A "no network" overlay over a screen's container, with a retry button that turns into a spinner. */
class NetworkErrorView(context: Context) : LinearLayout(context) {
    private val retryButton = Button(context).apply { setText(R.string.general_retry_button) }
    private val progressBar = ProgressBar(context).apply { isVisible = false }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Being clickable, the overlay takes the touches, so views beneath it don't receive them.
        isClickable = true
        setBackgroundColor(ThemeManager.getAttributeColor(context, android.R.attr.colorBackground))
        addView(TextView(context).apply { setText(R.string.general_errors_no_network_text) })
        addView(retryButton)
        addView(progressBar)
    }

    /**
     * Uses MATCH_PARENT on both sides, so the overlay covers the whole container.
     */
    fun showOnContainer(container: ViewGroup) =
        container.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

    fun setOnRetryButtonListener(listener: () -> Unit) = retryButton.setOnClickListener { listener() }

    fun startLoading() {
        retryButton.isVisible = false
        progressBar.isVisible = true
    }

    fun stopLoading() {
        retryButton.isVisible = true
        progressBar.isVisible = false
    }

    /**
     * Does nothing when the view isn't attached to a ViewGroup.
     */
    fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
