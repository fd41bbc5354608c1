/*
 * Shows the TV account-creation step, where the user types an email and password, and the continue
 * button is enabled only while both are valid. createContentView inflates the layout and wires
 * everything. The email field writes its text to preferences as it changes, and the editor actions
 * move focus forward. An Rx stream turns text changes into the button's enabled state; it is held
 * in disposable and disposed in onDestroyView. The mode field records the current screen state,
 * and onBackPressed uses it to decide whether to handle back itself.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.Password
import tv.vhx.dialog.showEmailAlreadyRegisteredMessage
import tv.vhx.dialog.showNewAccountNetworkError
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.extension.fadeIn
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.isEmail
import tv.vhx.extension.isFullyEnabled
import tv.vhx.extension.orZero
import tv.vhx.extension.setFullyEnabled
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.util.Branded
import tv.vhx.util.Device

class TvSignUpStepFragment : SignUpStepFragment() {

    companion object {
        /**
         * Default delay for requestFocusWithDelay. The editor actions post the focus change and
         * then call hideKeyboard, so the new view takes focus about 150 ms after the keyboard is
         * asked to hide.
         */
        const val KEYBOARD_DISMISS_DELAY = 150L
        /**
         * Every validity result waits 400 ms before it reaches the continue button, so a change of
         * enabled state always lags the typing by that much.
         */
        const val FIRE_TV_INITIALIZATION_DELAY = 400L

        /**
         * Values for mode. Only EMAIL_PASSWORD_FIELDS is assigned in this class; the other two are
         * only read, in onBackPressed.
         */
        const val EMAIL_PASSWORD_FIELDS = 0
        const val WAITING_PURCHASE = 2
        const val EMAIL_RECOGNIZED = 1
    }

    init {
        // Sets the inherited loadingDelay when the fragment is constructed, before any view
        // exists.
        loadingDelay = 500
    }

    /**
     * Starts as EMAIL_PASSWORD_FIELDS and is reset to it by setupEmailPasswordFieldsView and by
     * back from WAITING_PURCHASE.
     */
    private var mode: Int = EMAIL_PASSWORD_FIELDS

    override var continueButton: View? = null
    /**
     * Holds the combineLatest subscription from createContentView so onDestroyView can stop it
     * after the views go away.
     */
    private var disposable: Disposable? = null
    override val screen: Screen
        get() = Screen.ACCOUNT_CREATION

    /**
     * Looked up again on every access, so these getters return null until the layout has been
     * inflated.
     */
    private val emailActionView: TvIasActionView?
        get() = findViewById(R.id.new_account_email_field)

    private val passwordActionView: TvIasActionView?
        get() = findViewById(R.id.new_account_password_field)

    /**
     * Falls back to an empty string when the view or its input is missing, so the validation
     * checks get "" rather than null.
     */
    override val email: String
        get() = emailActionView?.findViewById<AppCompatEditText>(R.id.input)?.text?.toString() ?: ""

    override val password: String
        get() = passwordActionView?.findViewById<AppCompatEditText>(R.id.input)?.text?.toString() ?: ""

    private val marketOptInActionView get() = findViewById<TvIasActionView>(R.id.new_account_marketing_opt_in)

    private val textViewTermsAndPrivacy: TextView? get() = findViewById(R.id.new_account_tos_text)

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_new_account_layout, container)
        continueButton = findViewById(R.id.new_account_continue_button)
        marketOptInActionView?.title =
            String.format(VHXApplication.context.getString(R.string.subscription_sign_up_gdpr_notice_text), Branded.getAppName())
        marketOptInActionView?.setChecked(VHXApplication.preferences.marketingOptInDefault)

        emailActionView?.findViewById<AppCompatEditText>(R.id.input)?.apply {
            val fragment = this@TvSignUpStepFragment
            // Prefills the email from preferences; a null stored value becomes an empty field.
            setText(VHXApplication.preferences.subscriptionEmail ?: "")
            setOnEditorActionListener { _, _, _ ->
                VHXApplication.preferences.subscriptionEmail = text.toString()
                fragment.passwordActionView?.let {
                    fragment.requestFocusWithDelay(it)
                }
                hideKeyboard()
                // Returning true consumes the editor action, so the default IME handling does not
                // also run.
                true
            }
            addOnTextChangedListener { _, _, _, _ ->
                VHXApplication.preferences.subscriptionEmail = text.toString()
            }
        }

        passwordActionView?.findViewById<AppCompatEditText>(R.id.input)?.apply {
            val fragment = this@TvSignUpStepFragment
            setOnEditorActionListener { _, _, _ ->
                fragment.continueButton?.let {
                    fragment.requestFocusWithDelay(it)
                }
                hideKeyboard()
                true
            }
        }

        // The button starts disabled and stays so until the combined stream first reports both
        // fields valid.
        continueButton?.setFullyEnabled(false)
        findViewById<View>(R.id.sign_in_action)?.let { signIn ->
            var lastClickTime: Long = 0
            val threshold: Long = TimeUnit.SECONDS.toMillis(1)
            // Ignores repeated clicks within the threshold
            signIn.setOnClickListener {
                val now = System.currentTimeMillis()
                // Only accepted clicks update lastClickTime. Example: clicks at 1000, 1600 and
                // 2100 ms; the one at 1600 is dropped because 600 < 1000, and the one at 2100
                // passes because 1100 ≥ 1000.
                if (now - lastClickTime < threshold) {
                    return@setOnClickListener
                }
                lastClickTime = now
                sendStepEvent("GateFragment.signInEmailPasswordRequested")
            }
        }
        // RxBinding's textChangeEvents emits the field's current text on subscribe, so the
        // prefilled email is checked at once. The combiner ignores the event contents and rereads
        // email and password through the properties.
        val emailEvents = emailActionView
            ?.findViewById<AppCompatEditText>(R.id.input)
            ?.let { input ->
                RxTextView.textChangeEvents(input)
            }

        val passwordEvents = passwordActionView
            ?.findViewById<AppCompatEditText>(R.id.input)
            ?.let { input ->
                RxTextView.textChangeEvents(input)
            }

        // Enables the continue button only while both fields hold valid input
        disposable = Observable.combineLatest(emailEvents, passwordEvents,
            { _: TextViewTextChangeEvent, _: TextViewTextChangeEvent ->
                isValidEmail() && isValidPassword()
            })
            .delay(FIRE_TV_INITIALIZATION_DELAY, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { error ->
                    error.printStackTrace()
                },
                onNext = { enabled ->
                    continueButton?.setFullyEnabled(enabled)
                }
            )

        // Extra lift, added to the terms text height, so the button clears the text that fades in
        // below it.
        val translate = resources.getDimension(R.dimen.margin_16dp)
        // Moves the button up and fades in the terms text the first time the button gains focus
        continueButton?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && textViewTermsAndPrivacy?.alpha == 0f && continueButton?.isFullyEnabled() == true) {
                continueButton?.apply {
                    animate()
                        ?.translationY(-(textViewTermsAndPrivacy?.height.orZero() + translate))
                        ?.withEndAction {
                            // The fade-in waits for the move to finish, so the text appears in the
                            // space the button left.
                            textViewTermsAndPrivacy?.fadeIn()
                        }
                        ?.start()
                }
            }
        }
        continueButton?.setOnClickListener(::onButtonPressed)

        setupEmailPasswordFieldsView()
        // Runs after setupEmailPasswordFieldsView has made the terms view visible.
        textViewTermsAndPrivacy?.text = getSpannableTermsAndPrivacyString()
        emailActionView?.let {
            // A zero delay still posts the request, so focus is taken after the current setup work
            // has finished.
            requestFocusWithDelay(it, 0)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }

    private fun requestFocusWithDelay(view: View, delay: Long = KEYBOARD_DISMISS_DELAY) {
        view.postDelayed({
            view.requestFocus()
        }, delay)
    }

    private fun setupEmailPasswordFieldsView() {
        mode = EMAIL_PASSWORD_FIELDS
        setTitle(R.string.subscription_create_account_title_text)
        // Cases are checked in order, so a paid TV build gets the svod TV text before the plain
        // paid case is tried. Any build that is neither paid nor, on TV, free falls through to the
        // fvod non-TV text.
        description = when {
            Device.isTv() && Branded.isPaid() -> VHXApplication.context.getString(R.string.subscription_create_account_svod_tv_text)
            Branded.isPaid() -> VHXApplication.context.getString(R.string.subscription_create_account_svod_text)
            Device.isTv() && Branded.isFree() -> VHXApplication.context.getString(R.string.subscription_create_account_fvod_tv_text)
            else -> VHXApplication.context.getString(R.string.subscription_create_account_fvod_text)
        }
        continueButton?.setVisibility(View.VISIBLE)
        textViewTermsAndPrivacy?.setVisibility(View.VISIBLE)
        emailActionView?.setEditable(true)
        passwordActionView?.setEditable(true)
        passwordActionView?.setVisibility(View.VISIBLE)
    }

    /**
     * Formats the three policy names into one notice. It then colors each name white and makes it
     * bold where it first appears in the result.
     */
    private fun getSpannableTermsAndPrivacyString(): SpannableString {
        val termsAndPrivacy = VHXApplication.context.getString(R.string.subscription_terms_and_privacy_notice_text)
        val cookiePolicy = VHXApplication.context.getString(R.string.general_cookie_policy_text)
        val termsOfService = VHXApplication.context.getString(R.string.general_terms_of_service_text)
        val privacyPolicy = VHXApplication.context.getString(R.string.general_privacy_policy_text)
        val allTerms =
            String.format(
                VHXApplication.context.getString(R.string.subscription_all_terms_text),
                termsOfService,
                cookiePolicy,
                privacyPolicy
            )
        val termsAndPolicyString = String.format(
            termsAndPrivacy,
            allTerms
        )
        val spannable = SpannableString(termsAndPolicyString)
        val color = VHXApplication.getColor(R.color.white)
        val termsOfServiceStartIndex = termsAndPolicyString.indexOf(termsOfService)
        // The span end is exclusive. Example: a name 5 characters long found at index 10 gets the
        // span [10, 15).
        val termsOfServiceEndIndex = termsOfServiceStartIndex + termsOfService.length
        spannable.setSpan(ForegroundColorSpan(color), termsOfServiceStartIndex, termsOfServiceEndIndex, 0)
        spannable.setSpan(StyleSpan(Typeface.BOLD), termsOfServiceStartIndex, termsOfServiceEndIndex, 0)
        val cookiePolicyStartIndex = termsAndPolicyString.indexOf(cookiePolicy)
        val cookiePolicyEndIndex = cookiePolicyStartIndex + cookiePolicy.length
        spannable.setSpan(ForegroundColorSpan(color), cookiePolicyStartIndex, cookiePolicyEndIndex, 0)
        spannable.setSpan(StyleSpan(Typeface.BOLD), cookiePolicyStartIndex, cookiePolicyEndIndex, 0)
        val privacyStartIndex = termsAndPolicyString.indexOf(privacyPolicy)
        val privacyEndIndex = privacyStartIndex + privacyPolicy.length
        spannable.setSpan(ForegroundColorSpan(color), privacyStartIndex, privacyEndIndex, 0)
        spannable.setSpan(StyleSpan(Typeface.BOLD), privacyStartIndex, privacyEndIndex, 0)
        return spannable
    }

    override fun showEmailAlreadyRegisteredMessage() {
        // The first action sends the same sign-in event as the sign-in link. The second forgets
        // the stored email and empties both fields, which also sends new text events to the
        // validity stream.
        showEmailAlreadyRegisteredMessage(
            { sendStepEvent("GateFragment.signInEmailPasswordRequested") },
            {
                VHXApplication.preferences.subscriptionEmail = null
                emailActionView?.findViewById<AppCompatEditText>(R.id.input)?.text?.clear()
                passwordActionView?.findViewById<AppCompatEditText>(R.id.input)?.text?.clear()
            }
        )
    }

    override fun onBackPressed(): Boolean {
        when (mode) {
            EMAIL_RECOGNIZED -> {
                // Restores the email-and-password layout, then returns focus to the continue
                // button.
                updateActionButtons {
                    setupEmailPasswordFieldsView()
                    continueButton?.requestFocus()
                }
                return true
            }
            WAITING_PURCHASE -> {
                mode = EMAIL_PASSWORD_FIELDS
                // hideLoading is posted to the UI handler rather than called directly, while mode
                // is reset at once.
                VHXApplication.uiHandler.post {
                    hideLoading()
                }
                return true
            }
        }
        // Any other mode returns false, so the caller applies its own back handling.
        return false
    }

    override fun showNetworkError() {
        showNewAccountNetworkError()
    }

    override fun isValidEmail() = email.isEmail()
    override fun isValidPassword() = Password.isValidPassword(password)
    /**
     * Always true, since this step has no name field.
     */
    override fun isValidName() = true
}
