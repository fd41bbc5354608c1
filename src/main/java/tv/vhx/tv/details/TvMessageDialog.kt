/*
 * Shows a message as one centred, focusable text view in a frameless dialog; the message travels
 * in the fragment arguments, so newInstance is the way to build one and the text survives
 * recreation.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import tv.vhx.R

/** A full-screen message on TV (its spans kept); any click closes it. */
class TvMessageDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created.
        setStyle(STYLE_NO_FRAME, R.style.TvItemDetailDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(inflater.context).apply {
            text = requireArguments().getCharSequence(MESSAGE)
            gravity = Gravity.CENTER
            textSize = 24f
            // Focusable so the D-pad can select it and a centre press triggers the click that
            // dismisses.
            isFocusable = true
            setOnClickListener { dismiss() }
        }

    companion object {
        private const val MESSAGE = "message"

        fun newInstance(message: CharSequence) = TvMessageDialog().apply { arguments = bundleOf(MESSAGE to message) }
    }
}
