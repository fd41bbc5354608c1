/*
 * Builds HomeActivity through Robolectric's full lifecycle. It then measures and lays out the
 * decor view at a fixed screen size, so the text walk and the bitmap draw see positioned views.
 * The assertion passes once any visible non-blank text is found; the printed text and image are
 * for a person to look at.
 */
package tv.vhx

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import tv.vhx.home.HomeActivity
import tv.vhx.testing.StandInServer
import tv.vhx.util.Device
import java.io.File

/**
 * The start command (README): starts the stand-in API server with its sample data, points the app
 * at it and launches HomeActivity as the launcher does (phone, or TV with -Dvhx.device=tv), prints
 * the text on screen and writes build-output/home-<device>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {

    @Test
    fun homeActivityStarts() {
        val device = System.getProperty("vhx.device") ?: "phone"
        // Applied before Device.init and the activity build, so both run under the TV qualifier.
        if (device == "tv") RuntimeEnvironment.setQualifiers("+television")
        Device.init(RuntimeEnvironment.getApplication())
        StandInServer.use()
        println("Stand-in API server: ${StandInServer.baseUrl}")
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val root = activity.window.decorView
        // TV renders in landscape at 1920×1080, and phone in portrait at 1080×1920.
        val (width, height) = if (device == "tv") 1920 to 1080 else 1080 to 1920
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val texts = mutableListOf<String>()
        // Depth-first walk. Buttons count as TextViews, and isShown leaves out views under a
        // hidden parent.
        fun collect(view: View) {
            if (view is TextView && view.isShown && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(root)
        println("HomeActivity ($device, ${Device.type}) shows:\n" + texts.joinToString("\n") { "  $it" })
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; mkdirs creates build-output when it is
        // missing.
        val file = File("build-output/home-$device.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
        assertTrue(texts.isNotEmpty())
    }
}
