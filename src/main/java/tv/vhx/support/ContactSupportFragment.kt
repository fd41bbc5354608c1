package tv.vhx.support

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function4
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_contact_support.view.*
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.dialog.showIssuesPicker
import tv.vhx.util.Branded
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.ui.theme.ThemeManager
import zendesk.support.CreateRequest
import zendesk.support.CustomField
import zendesk.support.Request
import zendesk.support.Support

@Suppress("NestedLambdaShadowedImplicitParameter")
class ContactSupportFragment : Fragment() {
    companion object {
        private const val KEY_NAME = "key_name"
        private const val KEY_EMAIL = "key_email"
        private const val KEY_ISSUE = "key_issue"
        private const val KEY_ISSUE_VALUE = "key_issue_value"
        private const val KEY_DETAILS = "key_details"
        private const val PLATFORM_NAME = "Android"
        private const val DETAILS_MIN_LENGTH = 30
    }

    private val disposables = CompositeDisposable()

    internal val issues by lazy {
        arrayOf(
                getString(R.string.settings_contact_support_playback_issue_text),
                getString(R.string.settings_contact_support_account_issue_text),
                getString(R.string.settings_contact_support_subscription_management_text),
                getString(R.string.settings_contact_support_content_specific_text),
                getString(R.string.settings_contact_support_payment_issues_text),
                getString(R.string.settings_contact_support_offline_downloads_text),
                getString(R.string.settings_contact_support_subtitles_text),
                getString(R.string.settings_contact_support_data_request_text),
                getString(R.string.settings_contact_support_other_text)
        )
    }

    internal val issueValues by lazy {
        resources.getStringArray(R.array.vimeo_zendesk_issue_category_values)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_contact_support, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (VHXApplication.preferences.isLoggedIn) {
            requireView().nameField.setText(VHXApplication.preferences.userName)
            requireView().emailField.setText(VHXApplication.preferences.userEmail)

            // For logged-in users the email comes from the account and is locked so it can't be
            // edited.
            requireView().emailField.isEnabled = false
            requireView().emailField.setTextColor(ThemeManager.getAttributeColor(requireView().emailField.context, R.attr.secondaryTextColor))
        }

        requireView().toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        requireView().issueClickArea.setOnClickListener {
            showIssuesPicker(issues, { which ->
                // Keep the category value in the tag so it can be sent to Zendesk
                requireView().issueField.tag = issueValues[which]
                requireView().issueField.setText(issues[which])
            }, {
                validateIssue()
            })
        }

        // This action button should always show no matter the state, alpha will take care of indicating it's active or not
        requireView().sendButton.setTextColor(ThemeManager.getTextColor(VHXApplication.getColor(Branded.focusColor)))

        requireView().sendButton.setOnClickListener {
            if (validateFields()) {
                sendRequest()
            }
        }
    }

    /**
     * Subscriptions are made here and cleared in onPause, so each return to the foreground
     * subscribes afresh without stacking duplicates.
     */
    override fun onResume() {
        super.onResume()

        AnalyticsClient.sendScreenEvent(Screen.CONTACT_FORM)

        val nameChanges = RxTextView.afterTextChangeEvents(requireView().nameField)
        val emailChanges = RxTextView.afterTextChangeEvents(requireView().emailField)
        val issueChanges = RxTextView.afterTextChangeEvents(requireView().issueField)
        val detailsChanges = RxTextView.afterTextChangeEvents(requireView().detailsField)

        // Validate
        // - Name, email, issue fields and details fields should be returned to the same state if user just fixed the issue (error to no error)
        // - Remove error when editing
        val nameValidatorDisposable = nameChanges
                .skipInitialValue()
                .subscribe( { validateName() }, { it.printStackTrace() })
        // Validators skip the initial value so untouched fields don't show errors when the screen
        // opens.
        disposables.add(nameValidatorDisposable)

        val emailValidatorDisposable = emailChanges
                .skipInitialValue()
                .subscribe( { validateEmail() }, { it.printStackTrace() })
        disposables.add(emailValidatorDisposable)

        val issueValidatorDisposable = issueChanges
                .skipInitialValue()
                .subscribe( { validateIssue() }, { it.printStackTrace() })
        disposables.add(issueValidatorDisposable)

        val detailsValidatorDisposable = detailsChanges
                .skipInitialValue()
                .filter { (it.editable()?.length ?: 0) >= DETAILS_MIN_LENGTH }
                .subscribe( { validateDetails() }, { it.printStackTrace() })
        // Details are only re-validated once the text reaches 30 characters, so shorter input
        // never raises or refreshes the error while typing; the error appears on send or on a
        // longer edit.
        disposables.add(detailsValidatorDisposable)

        // Show that full form is valid so user can send message.
        Observable.combineLatest(
            nameChanges,
            emailChanges,
            issueChanges,
            detailsChanges, Function4(){ _, _, _, _ ->  validateFields(false) })
                .subscribeBy(
                        onError = { it.printStackTrace() },
                        onNext = { isValid ->
                            requireView().sendButton
                                    .alpha = (if (isValid) { 1.0f } else { 0.6f })
                        })
                .addTo(disposables)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // The tag holding the category value isn't part of the view's saved text, so it is
        // restored here from the bundle along with the fields.
        savedInstanceState?.also {
            requireView().nameField.setText(it.getString(KEY_NAME))
            requireView().emailField.setText(it.getString(KEY_EMAIL))

            // The tag is restored before setText, because setting the text triggers the issue
            // validator, which reads the tag.
            if (it.containsKey(KEY_ISSUE_VALUE)) {
                requireView().issueField.tag = it.getString(KEY_ISSUE_VALUE)
            }

            requireView().issueField.setText(it.getString(KEY_ISSUE))
            requireView().detailsField.setText(it.getString(KEY_DETAILS))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(KEY_NAME, requireView().nameField.text.toString())
        outState.putString(KEY_EMAIL, requireView().emailField.text.toString())
        outState.putString(KEY_ISSUE, requireView().issueField.text.toString())

        // Without a picked category the tag is null and nothing is saved under KEY_ISSUE_VALUE.
        requireView().issueField?.tag?.also {
            outState.putString(KEY_ISSUE_VALUE, it.toString())
        }

        outState.putString(KEY_DETAILS, requireView().detailsField.text.toString())
    }

    override fun onPause() {
        super.onPause()

        disposables.clear()
    }

    private fun sendRequest() {
        val name = requireView().nameField.text.toString()
        val email = requireView().emailField.text.toString()

        // Set identity on Zendesk
        ZendeskActivity.ZendeskIdentity(name,  email).setOnZendesk()

        // If there's no provider, requestProvider is null and nothing is sent, with no loading view or
        // message.
        val requestProvider = Support.INSTANCE.provider()?.requestProvider()

        val zendeskRequest = CreateRequest().apply {
            // With an assumed format string of "%s %s %s", version 1.2 and name Ann, the subject
            // would be "Android 1.2 Ann", with a "[TEST] " prefix on the QA server.
            subject =  "${if (VHXApplication.isUsingQaServer) "[TEST] " else ""}${getString(R.string.settings_contact_support_subject_text).format(PLATFORM_NAME, Branded.ottVersion, name)}"
            description = (requireView().detailsField).text.trim().toString()

            // If not name, use default app label
            val brandName = getString(R.string.appName)?.takeIf { it.isNotEmpty() } ?: Branded.appName

            // Custom fields are identified by their Zendesk field ids
            customFields = listOf(
                CustomField(360016862014L, requireView().issueField?.tag?.toString()), // Custom field for Zendesk as issue category
                CustomField(360016861634L, brandName), // Custom field for Zendesk as selectable app
                CustomField(360018110293L, Branded.siteId), // Custom field for Zendesk as site id
                CustomField(360017104353L, "customer_android_app"), // Custom field for Zendesk to know where the request comes from
                CustomField(360019303873L, VHXApplication.preferences.isLoggedIn), // Custom field for Zendesk to see if the user is logged in
                CustomField(360021407693L, Branded.ottVersion), // Custom field for Zendesk to see app version
                CustomField(360021407994L, "${Build.MANUFACTURER.capitalize()} ${Build.MODEL}"), // Custom field for Zendesk to know device model
                CustomField(360021408014L, "${PLATFORM_NAME} ${Build.VERSION.RELEASE}")) // Custom field for Zendesk to see the platform and the version

            // Tag identifying the site the request comes from
            tags = listOf("site_${Branded.siteId}")
        }

        requestProvider?.also {
            it.createRequest(zendeskRequest, object: ZendeskCallback<Request>() {
                override fun onSuccess(result: Request?) {
                    // The success callback can arrive after the screen has closed, so the activity
                    // is checked first; in ZendeskActivity the whole activity finishes, elsewhere
                    // this screen is popped with back.
                    activity?.takeIf { !it.isFinishing }?.also {
                        when (it) {
                            is ZendeskActivity -> it.finish()
                            else -> it.onBackPressed()
                        }

                        VHXApplication.showToast(R.string.settings_contact_support_request_sent_text)
                    }
                }

                // Only hides the loading view, so the form stays filled in and the user can try
                // again.
                override fun onError(error: ErrorResponse?) {
                    // The answer can arrive after the screen has closed and its view is gone.
                    view?.loadingView?.visibility = View.GONE

                    if (ConnectivityHelper.hasNetworkAccess) {
                        VHXApplication.showToast(R.string.item_details_generic_title_error)
                    } else {
                        VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                    }
                }
            })

            // Show loading
            requireView().loadingView.visibility = View.VISIBLE
        }
    }

    private fun validateName(showError: Boolean = true): Boolean {
        return validateField(requireView().nameLayout,
                { requireView().nameField.text?.isNotBlank() ?: false },
                showError,
                R.string.settings_contact_support_name_field_error)
    }

    private fun validateEmail(showError: Boolean = true): Boolean {
        return validateField(requireView().emailLayout,
                { Patterns.EMAIL_ADDRESS.matcher(it).matches() },
                showError,
                R.string.general_invalid_email_error)
    }

    /**
     * Valid only when the shown text is one of the labels and the tag is one of the category
     * values, so text that didn't come from the picker fails.
     */
    private fun validateIssue(showError: Boolean = true): Boolean {
        return validateField(requireView().issueLayout,
                { issueValue ->
                    issueValue in issues && requireView().issueField?.tag in issueValues
                },
                showError,
                R.string.settings_contact_support_issue_field_initial_placeholder,
                false)
    }

    /**
     * Returns the evaluator's result on the field text; with showError it also sets or clears the
     * layout's error, and when giveFocus is true it focuses a failing field and opens the
     * keyboard.
     */
    private fun validateField(field: TextInputLayout, evaluator: (String) -> Boolean, showError: Boolean, errorStringId: Int, giveFocus: Boolean = true): Boolean {
        // A missing editText turns into the string "null", which fails every evaluator used here.
        val valid = evaluator.invoke(field.editText?.text.toString())

        if (showError) {
            field.error = if (valid) { null } else {
                // It's important we give focus to the first field that's wrong so keyboard shows
                // and the user can interact with it. We need to check if it's not the current
                // one so the blinking implicit pointer doesn't get removed and re-triggered
                // ("flickers"). That doesn't look good.
                if (field.editText?.hasFocus() == false && giveFocus) {
                    field.editText?.requestFocus()

                    // Request focus does not trigger keyboard automatically
                    field.context
                        ?.getSystemService(Context.INPUT_METHOD_SERVICE)
                        ?.let { it as? InputMethodManager }
                        ?.toggleSoftInput(SHOW_IMPLICIT, 0)
                }

                getString(errorStringId)
            }
        }

        return valid
    }

    private fun validateDetails(showError: Boolean = true): Boolean {
        // It's not checked if there is any text on it, just needs to fill in with at least minimum accepted characters
        val valid = requireView().detailsField.text.length >= DETAILS_MIN_LENGTH

        if (showError) {
            if (!valid) {
                context?.also {
                    // It's important we give focus to field that's wrong so keyboard shows
                    // and the user can interact with it. We need to check if it's not the current
                    // one so the blinking implicit pointer doesn't get removed and re-triggered
                    // ("flickers"). That doesn't look good.
                    requireView().detailsLabel.setTextColor(ContextCompat.getColor(requireView().detailsLabel.context, R.color.error_color))
                    requireView().detailsLabel.text = getString(R.string.settings_contact_support_details_field_error)

                    if (!requireView().detailsField.hasFocus()) {
                        requireView().detailsField.requestFocus()

                        // Request focus does not trigger keyboard automatically
                        it.getSystemService(Context.INPUT_METHOD_SERVICE)
                                ?.let { it as? InputMethodManager }
                                ?.toggleSoftInput(SHOW_IMPLICIT, 0)
                    }
                }

            } else {
                requireView().detailsLabel.setTextColor(ThemeManager.getAttributeColor(requireView().detailsLabel.context, R.attr.secondaryTextColor))
                requireView().detailsLabel.text = getString(R.string.settings_contact_support_details_field_text)
            }
        }

        return valid
    }

    /**
     * Because of &&, only the first invalid field shows its error and takes focus; the later
     * fields aren't evaluated.
     */
    private fun validateFields(showError: Boolean = true): Boolean {
        // Checks the fields in order and stops at the first invalid one
        return   validateName(showError)
                && validateEmail(showError)
                && validateIssue(showError)
                && validateDetails(showError)
    }
}
