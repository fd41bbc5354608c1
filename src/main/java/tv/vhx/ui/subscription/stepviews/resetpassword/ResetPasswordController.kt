package tv.vhx.ui.subscription.stepviews.resetpassword

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient

/** Requests a password reset mail for [email] and hands each new state to [onStateChanged]. */
class ResetPasswordController(private val onStateChanged: (ResetPasswordViewState) -> Unit) {

    class InvalidEmailException : Exception("Invalid email")

    /**
     * The initializer bypasses the setter, so onStateChanged first hears of a state on the next
     * change.
     */
    var state: ResetPasswordViewState = ResetPasswordViewState.Input("")
        private set(value) {
            field = value
            onStateChanged(value)
        }

    private var request: Disposable? = null

    var email = ""
        set(value) {
            field = value
            // Any edit returns to Input, which clears a shown failure or success.
            state = ResetPasswordViewState.Input(value)
        }

    /** False when the email is invalid and no request was sent. */
    fun resetPassword(): Boolean {
        // Checks the email held by the current state, which the email setter keeps in step with
        // email.
        if (!state.isEmailValid()) {
            state = ResetPasswordViewState.Failure(email, InvalidEmailException())
            return false
        }
        // Saved before the request, so later steps offer the email whether or not the request
        // succeeds.
        VHXApplication.preferences.subscriptionEmail = email
        state = ResetPasswordViewState.Loading(email)
        request = RestClient.resetPassword(email)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ state = ResetPasswordViewState.Success(email) }, { state = ResetPasswordViewState.Failure(email, it) })
        return true
    }

    /** Drops the answer of a request still under way. */
    fun dispose() = request?.dispose()
}
