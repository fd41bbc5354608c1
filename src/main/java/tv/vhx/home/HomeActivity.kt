/*
 * Sets up the home screen: the TV theme when needed, an access refresh, and, on first creation
 * only, the TV or browse fragment. The options menu opens help, or the subscription screen at its
 * sign-in or reset-password step.
 */
package tv.vhx.home

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.browse.BrowseFragment
import tv.vhx.controllers.access.AccessController
import tv.vhx.support.ZendeskActivity
import tv.vhx.ui.subscription.SubscriptionActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.util.Device
import tv.vhx.video.player.PlayerActivity

/** The launcher: browse rows on phone and tablet, leanback rows on TV. */
class HomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate so the TV style is in place before any fragment or view is
        // created.
        if (Device.isTv()) theme.applyStyle(R.style.TvTheme, true)
        super.onCreate(savedInstanceState)
        // What the signed-in customer may watch is read once per start (locks, access checks).
        AccessController.refresh().onErrorComplete().subscribe()
        // On recreation the fragment manager restores the previous fragment, so adding another
        // would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, if (Device.isTv()) TvHomeFragment() else BrowseFragment()).commit()
        }
    }

    /** Plays the trailer video trailerId of item (a product or collection). */
    fun playTrailer(trailerId: Long, @Suppress("UNUSED_PARAMETER") item: Item) = PlayerActivity.start(this, trailerId, isTrailer = true)

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.menu_help, Menu.NONE, R.string.menu_help)
        // These click listeners return true, consuming the click, so onOptionsItemSelected is not
        // called for them; only the help item is routed there by its id.
        menu.add(R.string.subscription_sign_in_title_text).setOnMenuItemClickListener { openSubscription(SubscriptionActivity.SIGN_IN) }
        menu.add(R.string.settings_option_reset_password_text).setOnMenuItemClickListener { openSubscription(SubscriptionActivity.RESET_PASSWORD) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.menu_help -> true.also { startActivity(Intent(this, ZendeskActivity::class.java)) }
        else -> super.onOptionsItemSelected(item)
    }

    private fun openSubscription(step: String): Boolean {
        startActivity(Intent(this, SubscriptionActivity::class.java).putExtra(SubscriptionActivity.STEP, step))
        return true
    }
}
