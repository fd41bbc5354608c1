package tv.vhx.home

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.R
import tv.vhx.controllers.access.AccessController

/** The launcher: browse rows on phone and tablet, leanback rows on TV. */
class HomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // What the signed-in customer may watch is read once per start (locks, access checks).
        AccessController.refresh().onErrorComplete().subscribe()
        setContentView(TextView(this).apply {
            text = getString(R.string.app_name)
            gravity = Gravity.CENTER
            textSize = 32f
        })
    }
}
