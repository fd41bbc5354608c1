package tv.vhx.ui.subscription.utils

import android.view.MotionEvent
import android.view.View
import tv.vhx.extension.hideKeyboard

/** A touch on this view outside the given fields takes their focus and closes the keyboard. */
fun View.dismissKeyboardOnTouchFor(views: List<View?>) = setOnTouchListener { _, event ->
    if (event.action == MotionEvent.ACTION_DOWN) views.filterNotNull().filter { it.hasFocus() }.forEach {
        it.hideKeyboard()
        it.clearFocus()
    }
    // Returning false lets the touch go on to the view's own handling. Null entries and unfocused
    // fields are skipped.
    false
}
