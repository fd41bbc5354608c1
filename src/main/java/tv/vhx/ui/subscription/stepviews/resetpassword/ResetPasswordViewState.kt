package tv.vhx.ui.subscription.stepviews.resetpassword

import tv.vhx.extension.isEmail

/** What the reset password screen shows for the email typed so far. */
sealed class ResetPasswordViewState(private val email: String) {
    fun isEmailValid() = email.isEmail()

    /** Success and every failure but a malformed email show the "Check your email" message, with OK. */
    val showsMessage get() = this is Success || this is Failure && error !is ResetPasswordController.InvalidEmailException

    class Input(email: String) : ResetPasswordViewState(email)
    class Loading(email: String) : ResetPasswordViewState(email)
    class Success(email: String) : ResetPasswordViewState(email)
    class Failure(email: String, val error: Throwable) : ResetPasswordViewState(email)
}
