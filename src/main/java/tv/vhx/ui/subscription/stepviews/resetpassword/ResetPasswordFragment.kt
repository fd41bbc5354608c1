/*
 * Runs the phone-style step where a user asks for a password reset email. createContentView
 * inflates the layout, binds the email field and button, and wires both to a
 * ResetPasswordController. The controller's state callback redraws the shared views for input,
 * loading and result states. The button reads controller.state.showsMessage on each click: it
 * sends a request before a message is shown and goes back after. onDestroyView disposes the
 * controller, so its lifetime follows the view.
 */
package tv.vhx.ui.subscription.stepviews.resetpassword

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.onClick
import tv.vhx.extension.setFullyEnabled
import tv.vhx.extension.toHtml
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor

class ResetPasswordFragment : StepFragment() {

    private var emailField: LineEditText? = null
    private var resetPasswordButton: IconDescriptionButton? = null
    private var resetPasswordContent: View? = null

    /**
     * The callback writes straight into the view fields, so a state that arrives before
     * createContentView binds them is skipped by the null-safe calls.
     */
    internal val controller = ResetPasswordController { viewState: ResetPasswordViewState ->
        when (viewState) {
            is ResetPasswordViewState.Input -> {
                setTitle(R.string.settings_option_reset_password_text)
                setDescription(R.string.registration_reset_password_disclaimer_tv_text)
                emailField?.visibility = View.VISIBLE
                resetPasswordContent?.visibility = View.VISIBLE
                hideLoading()
                showActionButtons()
                // The button's enablement comes from the state's own email check and not from the
                // field's text.
                resetPasswordButton?.setFullyEnabled(viewState.isEmailValid())
                resetPasswordButton?.setTitle(VHXApplication.getString(R.string.settings_option_reset_password_text))
            }
            is ResetPasswordViewState.Loading -> {
                resetPasswordContent?.visibility = View.VISIBLE
                showLoading()
                hideActionButtons()
            }
            is ResetPasswordViewState.Failure,
            is ResetPasswordViewState.Success -> {
                hideLoading()
                // Failure and Success share this branch. A state that shows no message only
                // re-runs field validation, and that surfaces the field's error through the
                // validator set in createContentView.
                if (!viewState.showsMessage) {
                    emailField?.validate()
                } else {
                    setTitle(R.string.registration_reset_password_success_title_text)
                    // The message uses the stored subscription email wrapped in bold tags, not
                    // controller.email, and toHtml turns the tags into styled text.
                    val boldedEmail = "<b>${VHXApplication.preferences.subscriptionEmail}</b>"
                    setDescription(VHXApplication.res.getString(R.string.registration_reset_password_success_message_text, boldedEmail).toHtml())

                    resetPasswordContent?.visibility = View.VISIBLE
                    emailField?.visibility = View.INVISIBLE
                    // The same button is reused as an OK button after the request completes; its
                    // click then ends the step instead of sending another request.
                    resetPasswordButton?.setTitle(VHXApplication.getString(R.string.general_ok_button))

                    // The screen event is sent only on the message path, not on a validation-only
                    // result.
                    AnalyticsClient.sendScreenEvent(Screen.FORGOT_PASSWORD)
                }
            }
        }
    }

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_reset_password_layout, container)
        resetPasswordContent = findViewById(R.id.reset_password_content)
        resetPasswordButton = findViewById(R.id.reset_password_button)
        // The same click handler has two roles, depending on whether the current state shows a
        // message.
        resetPasswordButton?.onClick { if (controller.state.showsMessage) activity?.onBackPressed() else controller.resetPassword() }
        emailField = findViewById(R.id.email_text_field)
        emailField?.let { emailField ->
            contentContainerView?.dismissKeyboardOnTouchFor(listOf(emailField.editText))
            emailField.editText?.setText(VHXApplication.preferences.subscriptionEmail)
            // Validity is asked of the controller state, which the text-changed action below keeps
            // in step with the field.
            emailField.textValidator = { controller.state.isEmailValid() }
            // A null text is stored as an empty string, so controller.email is never null.
            emailField.onTextChangedAction = { text -> controller.email = text ?: "" }
            // Finishing an edit always calls resetPassword. The keyboard is hidden only for a
            // valid email, so an invalid one leaves it open for correction.
            emailField.onEditingDoneAction = { _, _ ->
                if (controller.state.isEmailValid()) {
                    emailField.editText?.hideKeyboard()
                }
                controller.resetPassword()
            }
            // With live validation off, errors appear only when validate is called from the result
            // branch.
            emailField.validateWhileEditing = false
        }

        // An email passed via newInstance replaces the stored email set above in the field, and
        // through the text-changed callback in controller.email; a missing key leaves the stored
        // one in place.
        arguments?.let {
            emailField?.editText?.setText(it.getString(RESET_EMAIL) ?: return@let)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        controller.dispose()
    }

    companion object {

        /**
         * Bundle key under which newInstance stores the email that createContentView reads back.
         */
        private const val RESET_EMAIL = "ResetPasswordFragment.email"

        fun newInstance(email: String) = ResetPasswordFragment().apply {
            val args = Bundle().apply {
                putString(RESET_EMAIL, email)
            }
            arguments = args
        }
    }
}
