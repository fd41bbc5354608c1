/*
 * Creates an account for the email and password a subclass collects, then tells the host activity
 * through ACCOUNT_CREATED. Subclasses supply the fields, the three validity checks and the two
 * error messages. onButtonPressed reads the marketing opt-in row, shows StepFragment's loading
 * view, and runs the request. The success branch waits until access has been refreshed.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tv.vhx.R
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.StepFragment

/** A step that creates an account from the email and password its subclass collects. */
abstract class SignUpStepFragment : StepFragment() {

    companion object {
        /**
         * Event passed to the host's onStepEvent once the account exists and the access refresh
         * has finished.
         */
        const val ACCOUNT_CREATED = "SignUpStepFragment.accountCreated"
    }

    open var continueButton: View? = null
    abstract val email: String
    abstract val password: String
    private var disposable: Disposable? = null

    abstract fun showEmailAlreadyRegisteredMessage()
    abstract fun showNetworkError()
    abstract fun isValidEmail(): Boolean
    abstract fun isValidPassword(): Boolean
    abstract fun isValidName(): Boolean

    fun onButtonPressed(view: View) {
        // A press on any other view, or a failed email, password or name check, returns before the
        // loading view or a request starts.
        if (view != continueButton || !(isValidEmail() && isValidPassword() && isValidName())) return
        // A missing opt-in row gives null, which the == true test counts as not opted in.
        val marketingOptIn = findViewById<TvIasActionView>(R.id.new_account_marketing_opt_in)?.isChecked == true
        showLoading()
        // createAccount signs the new customer in; access is read again before the host moves on.
        disposable = RestClient.createAccount(email, password, marketingOptIn)
            .flatMapCompletable { AccessController.refresh().onErrorComplete() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // onErrorComplete above turns a failed access refresh into completion, so the
                // success branch still runs.
                hideLoading()
                AnalyticsClient.hasCreatedAccount = true
                AnalyticsClient.identify()
                sendStepEvent(ACCOUNT_CREATED)
            }, { error ->
                hideLoading()
                if (error is RestClient.EmailAlreadyRegisteredException) showEmailAlreadyRegisteredMessage() else showNetworkError()
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the request here keeps a late answer from calling hideLoading or the message
        // methods after the views are gone.
        disposable?.dispose()
    }
}
