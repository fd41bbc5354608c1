/*
 * Wraps an AppCompatDialog around a layout inflated once when the builder is made; callers bind
 * views through rootView, set isFullscreen, then call show and later dismiss.
 */
package tv.vhx.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDialog

class CustomDialog {
    /** A dialog showing layoutRes; subclasses wire up rootView, then the caller shows it. */
    open class Builder(context: Context, @LayoutRes layoutRes: Int) {
        /**
         * Inflated with no parent, so the layout root's own layout params are not applied.
         */
        val rootView: View = LayoutInflater.from(context).inflate(layoutRes, null)
        private val dialog = AppCompatDialog(context).apply { setContentView(rootView) }
        var isFullscreen = false

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener) = dialog.setOnDismissListener(listener)

        fun show() {
            dialog.show()
            // isFullscreen is read only here, after show, so it must be set before show to take
            // effect.
            if (isFullscreen) dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        fun dismiss() = dialog.dismiss()
    }
}
