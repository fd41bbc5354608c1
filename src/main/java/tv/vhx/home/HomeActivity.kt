package tv.vhx.home

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.R
import tv.vhx.controllers.access.AccessController
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.util.Device

/** The launcher: browse rows on phone and tablet, leanback rows on TV. */
class HomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        if (Device.isTv()) theme.applyStyle(R.style.TvTheme, true)
        super.onCreate(savedInstanceState)
        // What the signed-in customer may watch is read once per start (locks, access checks).
        AccessController.refresh().onErrorComplete().subscribe()
        if (Device.isTv()) {
            if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(android.R.id.content, TvHomeFragment()).commit()
            return
        }
        setContentView(TextView(this).apply {
            text = getString(R.string.app_name)
            gravity = Gravity.CENTER
            textSize = 32f
        })
    }
}
