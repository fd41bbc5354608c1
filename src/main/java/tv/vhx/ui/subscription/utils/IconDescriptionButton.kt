/*
 * A plain AppCompatButton from the layout, whose setTitle sets its text.
 */
package tv.vhx.ui.subscription.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** The subscription steps' main button. */
class IconDescriptionButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    fun setTitle(title: String) {
        text = title
    }
}
