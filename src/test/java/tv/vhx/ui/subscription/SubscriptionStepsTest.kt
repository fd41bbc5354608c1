package tv.vhx.ui.subscription

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.testing.StandInServer
import tv.vhx.ui.subscription.stepviews.resetpassword.ResetPasswordFragment
import tv.vhx.ui.subscription.stepviews.resetpassword.ResetPasswordViewState
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.util.Device
import java.time.Duration
import java.util.UUID

/** The subscription steps in their host, against the stand-in API server. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionStepsTest {
    /**
     * This is a getter, so every read returns the preferences current for the running test.
     */
    private val prefs get() = VHXApplication.preferences

    @Before
    fun setUp() {
        StandInServer.use()
    }

    /**
     * Device.type is set in also, before setup() creates the activity, so the step sees TV mode
     * from its first lifecycle call.
     */
    private fun launch(step: String, tv: Boolean) = Robolectric.buildActivity(SubscriptionActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity::class.java).putExtra(SubscriptionActivity.STEP, step)
    ).also { if (tv) Device.type = Device.Type.TV }.setup().get()

    /** Lets API calls, animations and delays run until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 200 passes, each with 20 ms of real sleep and 50 ms of looper time. That comes to
        // about 4 s of real time and 10 s of simulated time before the final check fails.
        repeat(200) {
            if (done()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertTrue("timed out", done())
    }

    private fun Activity.shows(text: String): Boolean {
        // A view counts only while it and its ancestors are shown. Text matches by containment,
        // and groups are searched depth-first.
        fun find(v: View): Boolean = v.isShown && (v is TextView && v.text.contains(text) ||
            v is ViewGroup && (0 until v.childCount).any { find(v.getChildAt(it)) })
        return find(window.decorView)
    }

    /**
     * row is the id of a field's row; its EditText child has the id input.
     */
    private fun Activity.input(row: Int) = findViewById<View>(row).findViewById<EditText>(R.id.input)

    /**
     * Reads the message of the newest AlertDialog; !! fails if that dialog has no message view.
     */
    private fun dialogMessage() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun signInChecksTheEmailThenSavesItAndEndsTheFlow() {
        // Reaches the step the way the home screen does, through its first options menu item, then
        // launches the intent that item started.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val menu = RoboMenu(home).also { home.onCreateOptionsMenu(it) }
        (menu.getItem(0) as RoboMenuItem).click()
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val continueButton = activity.findViewById<View>(R.id.signin_login)
        val field = activity.findViewById<LineEditText>(R.id.signin_email)

        // An incomplete address keeps Continue disabled, and Done on the keyboard shows the inline
        // error anyway.
        field.editText!!.setText("viewer@")
        assertFalse(continueButton.isEnabled)
        field.editText!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(activity.shows("Enter a valid email address"))

        // A leading space still enables Continue, and the saved email comes out without it.
        field.editText!!.setText(" viewer@example.com")
        assertTrue(continueButton.isEnabled)
        continueButton.performClick()
        assertEquals("viewer@example.com", prefs.subscriptionEmail)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tvSignUpCreatesTheAccountOrOffersSignInForARegisteredEmail() {
        // A random address keeps the sign-up new on every run.
        val email = "new-${UUID.randomUUID()}@example.com"
        val activity = launch(SubscriptionActivity.SIGN_IN, tv = true)
        val continueButton = activity.findViewById<View>(R.id.new_account_continue_button)
        activity.input(R.id.new_account_email_field).setText(email)
        activity.input(R.id.new_account_password_field).setText("short")
        Thread.sleep(500)
        waitFor { true }
        // A five-letter password keeps Continue disabled.
        assertFalse(continueButton.isEnabled)
        activity.input(R.id.new_account_password_field).setText("password1")
        // Once both fields are valid, the button becomes enabled as the looper runs.
        waitFor { continueButton.isEnabled }
        continueButton.performClick()
        waitFor { activity.isFinishing }
        // Signing up logs the customer in and stores the new account's email.
        assertTrue(prefs.isLoggedIn)
        assertEquals(email, prefs.userEmail)

        // A second launch tries to sign up with an address the server already knows.
        val again = launch(SubscriptionActivity.SIGN_IN, tv = true)
        val button = again.findViewById<View>(R.id.new_account_continue_button)
        again.input(R.id.new_account_email_field).setText("viewer@example.com")
        again.input(R.id.new_account_password_field).setText("password1")
        waitFor { button.isEnabled }
        button.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogMessage().contains("already exists"))
        // Sign in goes on with the typed email (auto sign-in), which ends the flow with it saved.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { again.isFinishing }
        // The email typed into the sign-up form is saved as the subscription email when the flow
        // ends.
        assertEquals("viewer@example.com", prefs.subscriptionEmail)
    }

    @Test
    fun phoneResetPasswordShowsTheInlineErrorThenTheMessageWhoseOkEndsTheStep() {
        // A known address succeeds; an unknown one fails but shows the same message and OK
        for ((email, ends) in listOf("viewer@example.com" to ResetPasswordViewState.Success::class, "nobody@example.com" to ResetPasswordViewState.Failure::class)) {
            // An invalid saved email is set before each launch, and the button must start
            // disabled.
            prefs.subscriptionEmail = "not-an-email"
            val activity = launch(SubscriptionActivity.RESET_PASSWORD, tv = false)
            val button = activity.findViewById<Button>(R.id.reset_password_button)
            val field = activity.findViewById<LineEditText>(R.id.email_text_field).editText!!
            assertFalse(button.isEnabled)
            field.onEditorAction(EditorInfo.IME_ACTION_DONE)
            assertTrue(activity.shows("Enter a valid email address"))

            field.setText(email)
            assertTrue(button.isEnabled && button.isShown)
            button.performClick()
            waitFor { activity.shows("Check your email") }
            // The confirmation names the typed address for both outcomes.
            assertTrue(activity.shows("We sent a link to reset your password to $email."))

            // OK shows and ends the step, with no second request
            waitFor { button.isShown && button.alpha == 1f }
            assertEquals("OK", button.text)
            button.performClick()
            assertTrue(activity.isFinishing)
            // Only the controller's final state tells the outcomes apart: Success for the known
            // address, Failure for the unknown one.
            assertTrue(ends.isInstance((activity.supportFragmentManager.fragments.single() as ResetPasswordFragment).controller.state))
        }
    }

    @Test
    fun tvResetPasswordDropsSpacesFromTheEmailAndConfirmsAKnownOne() {
        val activity = launch(SubscriptionActivity.RESET_PASSWORD, tv = true)
        // On TV, the reset action is a row on the sign-in step.
        val resetRow = activity.findViewById<View>(R.id.signin_reset_password)
        activity.input(R.id.signin_email).setText("not-an-email")
        assertFalse(resetRow.isEnabled)
        // a reset asked for anyway fails on the email and leaves the row there to correct it
        resetRow.performClick()
        // Two seconds of looper time let the failed request finish before the test checks that the
        // row is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(resetRow.isShown)

        // Typed key by key, a space in the middle or at the end is dropped and the cursor stays at the end
        activity.input(R.id.signin_email).setText("")
        // A real input connection sends each character through the field's text handling, as if
        // typed.
        val keyboard = activity.input(R.id.signin_email).onCreateInputConnection(EditorInfo())!!
        "viewer @example.com ".forEach { keyboard.commitText(it.toString(), 1) }
        // The address was committed one character at a time, and both spaces, the one in the
        // middle and the trailing one, are gone.
        assertEquals("viewer@example.com", activity.input(R.id.signin_email).text.toString())
        assertTrue(resetRow.isEnabled && resetRow.isShown)
        resetRow.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The confirmation names the address, which is also saved as the subscription email.
        assertTrue(dialogMessage().contains("viewer@example.com"))
        assertEquals("viewer@example.com", prefs.subscriptionEmail)
    }
}
