/*
 * Runs the TV variant of the reset-password step on the same ResetPasswordController, using
 * TvIasActionView rows and dialogs. The base class inflates the layout through createContentView,
 * and onViewCreated then binds the rows and calls setupViews. setupViews pushes every text change,
 * with spaces stripped, into controller.email. The reset row starts a request, and the
 * controller's state callback toggles loading, buttons and dialogs. Success shows a
 * check-your-email dialog and then goes back.
 */
package tv.vhx.ui.subscription.stepviews.resetpassword

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.dialog.showCheckYourEmailMessage
import tv.vhx.dialog.showResetPasswordFailedError
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.setFullyEnabled
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.StepFragment

class TVResetPasswordStepFragment : StepFragment() {

    private var emailTextField: AppCompatEditText? = null
    private var emailActionView: TvIasActionView? = null
    private var resetPasswordActionView: TvIasActionView? = null

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.tv_subscription_reset_password, container)
    }

    internal val controller = ResetPasswordController { viewState: ResetPasswordViewState ->
        when (viewState) {
            is ResetPasswordViewState.Input -> {
                // Loading is hidden and buttons are restored only when contentView is not visible.
                // Otherwise an Input state just updates the reset row's enablement.
                if (contentView?.visibility != View.VISIBLE) {
                    hideLoading()
                    showActionButtons()
                }
                resetPasswordActionView?.setFullyEnabled(viewState.isEmailValid())
            }
            is ResetPasswordViewState.Loading -> {
                showLoading()
                hideActionButtons()
            }
            is ResetPasswordViewState.Failure -> {
                if (viewState.error is ResetPasswordController.InvalidEmailException) {
                    // On an invalid email the buttons are hidden, loading is hidden after they
                    // finish, and the buttons show again so the email can be corrected.
                    updateActionButtons { hideLoading() }
                } else {
                    hideLoading()
                    // The action buttons return only once the error dialog's callback runs.
                    showResetPasswordFailedError { showActionButtons() }
                }
            }
            is ResetPasswordViewState.Success -> showCheckYourEmailMessage(VHXApplication.preferences.subscriptionEmail) { activity?.onBackPressed() }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Lookups come after super.onViewCreated, so the content inflated by createContentView is
        // already in place.
        emailActionView = findViewById(R.id.signin_email)
        resetPasswordActionView = findViewById(R.id.signin_reset_password)
        setupViews()
    }

    private fun setupViews() {
        setTitle(VHXApplication.context.getString(R.string.settings_option_reset_password_text))
        setDescription(VHXApplication.context.getString(R.string.registration_reset_password_disclaimer_tv_text))
        // The editable text is the child with id input inside the email action row, resolved
        // through another package's R class.
        emailTextField = emailActionView?.findViewById(com.latto.tv.dogtv.R.id.input)
        // The flags ask the IME not to use fullscreen editing and to show a Next action.
        emailTextField?.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_NEXT
        // Any editor action just hides the keyboard and consumes the event; it never starts a
        // request.
        emailTextField?.setOnEditorActionListener { _, _, _ ->
            emailTextField?.hideKeyboard()
            true
        }
        emailTextField?.addOnTextChangedListener { text: CharSequence?, _, _, _ ->
            // Strip whitespace typed into the email field
            text?.let { seq ->
                if (seq.contains(" ")) {
                    val filtered = seq.toString().filterNot { it.isWhitespace() }
                    emailTextField?.setText(filtered)
                    // Moves the cursor to the end, since setText would otherwise reset its
                    // position.
                    emailTextField?.setSelection(filtered.length)
                }
            }
            // Stores the field's current text, which the nested setText call above has already filtered.
            controller.email = emailTextField?.text?.toString() ?: ""
        }
        // The only path that starts a request from this screen.
        resetPasswordActionView?.setOnClickListener {
            resetPassword()
        }

        // Posting defers the focus request until after the current layout pass.
        emailActionView?.post {
            emailActionView?.requestFocus()
        }

        // Prefilling comes after the listener is attached, so the stored email also reaches
        // controller.email, with spaces removed.
        emailTextField?.setText(VHXApplication.preferences.subscriptionEmail)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposal follows the base teardown, tying the controller to this view's lifetime.
        controller.dispose()
    }

    private fun resetPassword() {
        // Thin wrapper so the click listener does not reference the controller directly.
        controller.resetPassword()
    }
}
