/*
 * Runs one subscription step: the user enters an email, and only a valid trimmed email is saved to
 * app preferences and reported with sendStepEvent. Either the continue button or the keyboard's
 * done action can submit it. The field starts with the saved email, and each text change or
 * validation updates whether the button is enabled. When newInstance gets autoSignIn true, the
 * button is clicked as soon as the view is built.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.isEmail
import tv.vhx.extension.onClick
import tv.vhx.extension.setFullyEnabled
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor
import tv.vhx.ui.subscription.utils.LineEditText

class SignInStepFragment : StepFragment() {
    override val screen = Screen.LOGIN

    /**
     * Read fresh from the field each time, so it is null before createContentView runs or if the
     * field is not found.
     */
    private val inputtedEmail: String?
        get() = emailField?.text?.trim()?.toString()


    private var emailField: LineEditText? = null
    var continueButton: View? = null


    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_signin_layout, container)

        continueButton = findViewById<View>(R.id.signin_login).also {
            it?.onClick { view ->
                onButtonPressed(view)
            }
        }

        emailField = findViewById<LineEditText>(R.id.signin_email).also { lineEditText ->
            lineEditText?.also { field ->
                contentContainerView?.also {
                    it.dismissKeyboardOnTouchFor(listOf(field.editText))
                }

                field.editText?.setText(VHXApplication.preferences.subscriptionEmail)
                // Trims the text before the email check and, as a side effect, refreshes the
                // button state on each validation.
                field.textValidator = {
                    updateContinueButtonState()
                    it?.trim().isEmail()
                }
                field.onTextChangedAction = {
                    updateContinueButtonState()
                }
                // Returns true only for this field with a valid email, after the same save and
                // step event as the button path.
                field.onEditingDoneAction = { target, _ ->
                    if (target == field && inputtedEmail.isEmail()) {
                        saveSubscriptionEmail()
                        sendStepEvent("AuthGateFragment.registeredEmail")
                        true
                    } else {
                        false
                    }
                }

                field.validateWhileEditing = false
            }
        }

        setTitle(R.string.subscription_sign_in_title_text)
        // Sets the first enabled state from the prefilled email, before any automatic click.
        updateContinueButtonState()

        // Automatically click continue button if auto sign in is true
        if (arguments?.getBoolean(AUTO_SIGN_IN) == true) {
            continueButton?.performClick()
        }
    }

    private fun saveSubscriptionEmail() {
        VHXApplication.preferences.subscriptionEmail = inputtedEmail
    }

    private fun updateContinueButtonState() {
        continueButton?.setFullyEnabled(inputtedEmail.isEmail())
    }

    /**
     * Reacts only to continueButton; an invalid email runs the field's validation instead of
     * advancing.
     */
    internal fun onButtonPressed(target: View) {
        if (target == continueButton) {
            if (inputtedEmail.isEmail()) {
                saveSubscriptionEmail()
                sendStepEvent("AuthGateFragment.registeredEmail")
            } else {
                emailField?.validate()
            }
        }
    }

    companion object {

        fun newInstance(autoSignIn : Boolean) = SignInStepFragment().apply {
            arguments = Bundle().apply {
                putBoolean(AUTO_SIGN_IN, autoSignIn)
            }
        }

        /**
         * Shared by newInstance and createContentView to pass the auto sign-in flag.
         */
        private const val AUTO_SIGN_IN = "SignInStepFragment.autoSignIn"
    }
}
