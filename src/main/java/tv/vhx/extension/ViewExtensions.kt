/*
 * View and TextView helpers used across screens: click and text listeners as lambdas, inflation,
 * margin edits, recursive enabling, keyboard hiding and a fade-in.
 */
package tv.vhx.extension

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.LayoutRes

fun View.onClick(action: (View) -> Unit) = setOnClickListener { action(it) }

fun ViewGroup.inflate(@LayoutRes layout: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layout, this, attachToRoot)

fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    // Views without margin layout params are left unchanged.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    // A null argument keeps the current margin, so setMargins(top = 8) changes only the top.
    params.setMargins(left ?: params.leftMargin, top ?: params.topMargin, right ?: params.rightMargin, bottom ?: params.bottomMargin)
    // Assigning layoutParams back makes the view lay itself out again with the new margins.
    layoutParams = params
}

/** Enables or disables the view and all its children, dimming it while disabled. */
fun View.setFullyEnabled(enabled: Boolean) {
    isEnabled = enabled
    alpha = if (enabled) 1f else 0.5f
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).setFullyEnabled(enabled)
}

/**
 * True only when this view and every descendant are enabled; alpha is not checked.
 */
fun View.isFullyEnabled(): Boolean = isEnabled && (this !is ViewGroup || (0 until childCount).all { getChildAt(it).isFullyEnabled() })

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
}

fun View.fadeIn(duration: Long = 300L) {
    // Starts from transparent even if the view was already showing, so it always visibly fades.
    alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration).start()
}

fun TextView.addOnTextChangedListener(listener: (text: CharSequence?, start: Int, before: Int, count: Int) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        // Only onTextChanged is forwarded.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = listener(s, start, before, count)
        override fun afterTextChanged(s: Editable?) = Unit
    })
}
