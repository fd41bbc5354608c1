/*
 * Opens the support screens: the activity initialises the Support SDK, then on first creation adds
 * the contact form or the help centre depending on a boolean extra, which ZendeskHelper sets when
 * it starts the activity.
 */
package tv.vhx.support

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import zendesk.support.Support

/** Hosts the help centre, or with [EXTRA_CONTACT_SUPPORT] the contact form. */
class ZendeskActivity : AppCompatActivity() {

    /** The requester of the support requests sent from here. */
    class ZendeskIdentity(private val name: String, private val email: String) {
        fun setOnZendesk() = Support.INSTANCE.setIdentity(name, email)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Support.INSTANCE.init()
        // Restored fragments are reused on recreation, so the fragment is added only on first
        // creation.
        if (savedInstanceState == null) {
            val fragment = if (intent.getBooleanExtra(EXTRA_CONTACT_SUPPORT, false)) ContactSupportFragment() else HelpCenterFragment.newInstance()
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    companion object {
        const val EXTRA_CONTACT_SUPPORT = "contact_support"
    }
}

object ZendeskHelper {
    fun openContactSupport(context: Context) =
        context.startActivity(Intent(context, ZendeskActivity::class.java).putExtra(ZendeskActivity.EXTRA_CONTACT_SUPPORT, true))
}
