/*
 * Drives the Zendesk help screens. The Help menu item on HomeActivity opens a ZendeskActivity
 * whose article list must match, in order, each section title followed by its article titles from
 * stubs/data/helpcenter.json. Tapping an article opens ViewArticleActivity with that article.
 * Setting Support.INSTANCE.failing makes loads and sends fail, which the overlay-retry and
 * failed-send checks rely on, and tearDown clears it so it cannot carry into the next test. The
 * contact form tests check field errors, the send button's alpha and the custom fields, tags and
 * requester of the request filed.
 */
package tv.vhx.support

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.testing.StandInServer
import tv.vhx.util.Branded
import tv.vhx.util.connectivity.NetworkErrorView
import zendesk.support.Support
import zendesk.support.guide.ViewArticleActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SupportTest {

    @Before
    fun setUp() {
        StandInServer.use()
    }

    @After
    fun tearDown() {
        Support.INSTANCE.failing = false
    }

    private fun launch(intent: Intent): ZendeskActivity =
        Robolectric.buildActivity(ZendeskActivity::class.java, intent).setup().get().also { StandInServer.idleMainLooper() }

    private fun openHelpCentre(): ZendeskActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.menu_help)
        return launch(shadowOf(home).nextStartedActivity)
    }

    private fun rows(help: ZendeskActivity): List<TextView> {
        val list = help.findViewById<RecyclerView>(R.id.help_center_article_list)
        // Measuring and laying out at a fixed 2000 by 2000 makes the RecyclerView create its rows.
        // Each row is cast to TextView, so any other row type fails the test.
        val exactly = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY)
        list.measure(exactly, exactly)
        list.layout(0, 0, 2000, 2000)
        return list.children.map { it as TextView }.toList()
    }

    @Test
    fun helpMenuListsTheSectionsOfTheDataAndOpensAnArticle() {
        val help = openHelpCentre()
        // The expected titles come from the same JSON file, read relative to the test run's
        // working directory.
        val sections = JsonParser.parseString(File("stubs/data/helpcenter.json").readText()).asJsonObject["sections"].asJsonArray.map { it.asJsonObject }
        val titles = sections.flatMap { listOf(it) + it["articles"].asJsonArray.map { article -> article.asJsonObject } }.map { it["title"].asString }
        val rows = rows(help)
        assertEquals(titles, rows.map { it.text.toString() })
        assertFalse(help.findViewById<View>(R.id.loadingView).isShown)
        assertTrue(EspressoIdlingResource.isIdleNow)

        // This is the second article of the second section, so the tap is not on the first row of
        // either kind.
        val article = sections[1]["articles"].asJsonArray[1].asJsonObject
        rows.single { it.text == article["title"].asString }.performClick()
        StandInServer.idleMainLooper()
        val opened = shadowOf(help).nextStartedActivity
        assertEquals(article["id"].asLong, opened.getLongExtra(ViewArticleActivity.EXTRA_ARTICLE_ID, 0))
        val articleScreen = Robolectric.buildActivity(ViewArticleActivity::class.java, opened).setup().get()
        StandInServer.idleMainLooper()
        assertEquals(article["title"].asString, articleScreen.title)
    }

    @Test
    fun loadFailureShowsTheOverlayAndRetryRecovers() {
        Support.INSTANCE.failing = true
        val help = openHelpCentre()
        // With failing set, a NetworkErrorView is added to the container and no rows are made.
        // After failing is cleared, tapping the overlay's single button must detach the overlay
        // and fill the list.
        val overlay = help.findViewById<ViewGroup>(R.id.container).children.filterIsInstance<NetworkErrorView>().single()
        assertTrue(rows(help).isEmpty())

        Support.INSTANCE.failing = false
        overlay.children.filterIsInstance<Button>().single().performClick()
        StandInServer.idleMainLooper()
        assertNull(overlay.parent)
        assertTrue(rows(help).isNotEmpty())
    }

    private fun openForm(): ZendeskActivity {
        val help = openHelpCentre()
        help.findViewById<View>(R.id.contact_support_button).performClick()
        return launch(shadowOf(help).nextStartedActivity)
    }

    private fun ZendeskActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * These are the requests the support provider has filed so far. The tests compare its size
     * before and after a send.
     */
    private val requests get() = Support.INSTANCE.provider()!!.requestProvider().requests

    /**
     * The issue is picked by its position in the dialog's list. The last test shows that position
     * 2 ends up as subscription_management.
     */
    private fun ZendeskActivity.pickIssue(which: Int) {
        findViewById<View>(R.id.issueClickArea).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, which, which.toLong())
        StandInServer.idleMainLooper()
    }

    @Test
    fun emptyNameOrShortDetailsKeepSendOffAndShowTheirErrors() {
        val form = openForm()
        val sendButton = form.findViewById<View>(R.id.sendButton)
        form.type(R.id.nameField, "Ann")
        form.type(R.id.nameField, "")
        assertEquals(form.getString(R.string.settings_contact_support_name_field_error), form.findViewById<TextInputLayout>(R.id.nameLayout).error)
        // An alpha of 0.6 marks a send that is not allowed yet. With every field valid, the alpha
        // is 1.
        assertEquals(0.6f, sendButton.alpha)

        form.type(R.id.nameField, "Ann")
        form.type(R.id.emailField, "ann@example.com")
        form.pickIssue(0)
        form.type(R.id.detailsField, "It stops.")
        // "It stops." is too short for the details, so the alpha stays 0.6. Clicking send then
        // shows the details error and files nothing.
        assertEquals(0.6f, sendButton.alpha)
        val sent = requests.size
        sendButton.performClick()
        StandInServer.idleMainLooper()
        assertEquals(form.getString(R.string.settings_contact_support_details_field_error), form.findViewById<TextView>(R.id.detailsLabel).text.toString())
        assertEquals(sent, requests.size)

        // a send that fails after the user has left the form only shows its error
        form.type(R.id.detailsField, "It stops every time I open the app.")
        Support.INSTANCE.failing = true
        sendButton.performClick()
        // The form's single fragment is removed right after the click, so the failure arrives
        // after the form is gone. Only the generic error toast may follow, and no request may be
        // added.
        form.supportFragmentManager.beginTransaction().remove(form.supportFragmentManager.fragments.single()).commitNow()
        StandInServer.idleMainLooper()
        assertEquals(form.getString(R.string.item_details_generic_title_error), ShadowToast.getTextOfLatestToast())
        assertEquals(sent, requests.size)
    }

    @Test
    fun completeFormCreatesARequestWithCategorySiteAndAppAndCloses() {
        StandInServer.signUp()
        val form = openForm()
        val email = VHXApplication.preferences.userEmail
        assertEquals(email, form.findViewById<EditText>(R.id.emailField).text.toString())
        // A signed-in user's stored email fills the field and locks it.
        assertFalse(form.findViewById<View>(R.id.emailField).isEnabled)

        form.type(R.id.nameField, "Ann")
        form.pickIssue(2)
        form.type(R.id.detailsField, "I cannot find where to change my plan.")
        val sendButton = form.findViewById<View>(R.id.sendButton)
        assertEquals(1f, sendButton.alpha)
        sendButton.performClick()
        assertTrue(form.findViewById<View>(R.id.loadingView).isShown)
        StandInServer.idleMainLooper()

        assertTrue(form.isFinishing)
        val request = requests.last()
        val fields = request.customFields.associate { it.id to it.value }
        // The issue, app name, site id and a true flag go into fixed custom field ids, and the
        // single tag is "site_" plus the site id.
        assertEquals("subscription_management", fields[360016862014L])
        assertEquals(Branded.appName, fields[360016861634L])
        assertEquals(Branded.siteId, fields[360018110293L])
        assertEquals(true, fields[360019303873L])
        assertEquals(listOf("site_${Branded.siteId}"), request.tags)
        assertEquals("Ann" to email, request.requesterName to request.requesterEmail)
        assertEquals(form.getString(R.string.settings_contact_support_request_sent_text), ShadowToast.getTextOfLatestToast())
    }
}
