/*
 * Small shared helpers for email checks, HTML parsing, null defaults and debug logging.
 */
package tv.vhx.extension

import android.text.Spanned
import android.util.Log
import android.util.Patterns
import androidx.core.text.HtmlCompat

fun CharSequence?.isEmail(): Boolean = !isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

fun String.toHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

fun Int?.orZero(): Int = this ?: 0

fun Any.debugLog(message: String, throwable: Throwable? = null) {
    // A String receiver is itself the tag; anything else logs under its class's simple name.
    Log.d(this as? String ?: javaClass.simpleName, message, throwable)
}
