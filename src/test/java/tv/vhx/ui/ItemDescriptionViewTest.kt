/*
 * Checks that a description view built with the app theme shows long text in three lines, and that
 * each tap toggles it between three lines and Int.MAX_VALUE lines.
 */
package tv.vhx.ui

import android.view.ContextThemeWrapper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.R
import tv.vhx.ui.item.description.ItemDescriptionView

@RunWith(RobolectricTestRunner::class)
class ItemDescriptionViewTest {
    @Test
    fun expandsAndCollapsesOnTap() {
        val view = ItemDescriptionView(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
        view.text = "A long description. ".repeat(40)
        assertEquals(3, view.maxLines)
        view.performClick()
        assertEquals(Int.MAX_VALUE, view.maxLines)
        view.performClick()
        assertEquals(3, view.maxLines)
    }
}
