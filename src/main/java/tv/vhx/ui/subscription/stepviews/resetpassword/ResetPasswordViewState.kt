package tv.vhx.ui.subscription.stepviews.resetpassword

import tv.vhx.extension.isEmail

/** What the reset password screen shows for the email typed so far. */
sealed class ResetPasswordViewState(private val email: String) {
    fun isEmailValid() = email.isEmail()

    class Input(email: String) : ResetPasswordViewState(email)
    class Loading(email: String) : ResetPasswordViewState(email)
    class Success(email: String) : ResetPasswordViewState(email)
    class Failure(email: String, val error: Throwable) : ResetPasswordViewState(email)
}
