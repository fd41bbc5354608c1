package tv.vhx.ui.subscription

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.resetpassword.ResetPasswordFragment
import tv.vhx.ui.subscription.stepviews.resetpassword.TVResetPasswordStepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInStepFragment
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepFragment
import tv.vhx.util.Device

/**
 * Shows the subscription steps one at a time, starting with [STEP] (sign in, or reset password).
 * A step event whose next step is not in this app ends the flow (RESULT_OK); the email stays saved.
 */
class SubscriptionActivity : AppCompatActivity(), StepFragment.Host {

    companion object {
        const val STEP = "SubscriptionActivity.step"
        const val SIGN_IN = "signIn"
        const val RESET_PASSWORD = "resetPassword"
        const val SIGN_IN_REQUESTED = "GateFragment.signInEmailPasswordRequested"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is applied before super.onCreate, so views created from then on use the TV
        // theme.
        if (Device.isTv()) theme.applyStyle(R.style.TvTheme, true)
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the current step, and showing the first
        // step again would replace it.
        if (savedInstanceState != null) return
        show(
            when {
                // On TV, reset password starts blank. Elsewhere it gets the saved subscription
                // email.
                intent.getStringExtra(STEP) == RESET_PASSWORD ->
                    if (Device.isTv()) TVResetPasswordStepFragment()
                    else ResetPasswordFragment.newInstance(VHXApplication.preferences.subscriptionEmail ?: "")
                // Otherwise TV starts at sign up, and other devices at sign in.
                Device.isTv() -> TvSignUpStepFragment()
                else -> SignInStepFragment.newInstance(false)
            }
        )
    }

    private fun show(step: Fragment, addToBackStack: Boolean = false) {
        val transaction = supportFragmentManager.beginTransaction().replace(android.R.id.content, step)
        // Only later steps go on the back stack, so Back from the first step leaves the activity.
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onStepEvent(event: String) {
        if (event == SIGN_IN_REQUESTED) {
            // The email typed on the previous step is saved, so the sign-in step goes on with it.
            show(SignInStepFragment.newInstance(true), true)
        } else {
            // Any other event ends the flow as a success.
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onBackPressed() {
        val step = supportFragmentManager.findFragmentById(android.R.id.content) as? StepFragment
        // The step handles Back first. The default (pop a step or finish) runs only when it does
        // not return true.
        if (step?.onBackPressed() != true) super.onBackPressed()
    }
}
