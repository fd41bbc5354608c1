/*
 * Shows the account and password alerts from a fragment. Every helper but the already-registered
 * prompt goes through showMessage, a titled alert with one OK button that just closes it; every
 * close, by that button or otherwise, runs onDismiss.
 */
package tv.vhx.dialog

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.extension.toHtml

private fun Fragment.showMessage(@StringRes title: Int, message: CharSequence, onDismiss: () -> Unit = {}) {
    AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message)
        .setPositiveButton(R.string.general_ok_button, null)
        .setOnDismissListener { onDismiss() }
        .show()
}

/**
 * The email is wrapped in bold tags before HTML parsing; a null email shows as the bold text null.
 */
fun Fragment.showCheckYourEmailMessage(email: String?, onDismiss: () -> Unit) = showMessage(
    R.string.registration_reset_password_success_title_text,
    getString(R.string.registration_reset_password_success_message_text, "<b>$email</b>").toHtml(),
    onDismiss
)

fun Fragment.showResetPasswordFailedError(onDismiss: () -> Unit) =
    showMessage(R.string.settings_option_reset_password_text, getString(R.string.registration_reset_password_failed_text), onDismiss)

fun Fragment.showNewAccountNetworkError() =
    showMessage(R.string.subscription_create_account_title_text, getString(R.string.subscription_create_account_network_error_text))

/**
 * No dismiss listener here: closing the dialog without a button calls neither callback.
 */
fun Fragment.showEmailAlreadyRegisteredMessage(onSignIn: () -> Unit, onStartOver: () -> Unit) {
    AlertDialog.Builder(requireContext()).setMessage(R.string.subscription_email_already_registered_text)
        .setPositiveButton(R.string.subscription_sign_in_title_text) { _, _ -> onSignIn() }
        .setNegativeButton(R.string.subscription_start_over_button) { _, _ -> onStartOver() }
        .show()
}
