/*
 * Toggles between a collapsed and a full view by changing maxLines on each click.
 */
package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** A text that shows its first [collapsedMaxLines] lines and expands or collapses on tap. */
open class ExpandableTextView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    AppCompatTextView(context, attrs, defStyleAttr) {

    var collapsedMaxLines = 3
        set(value) {
            field = value
            // While the text is expanded, the new limit is only stored; it applies on the next
            // collapse.
            if (!isExpanded) maxLines = value
        }

    var isExpanded = false
        set(value) {
            field = value
            // Int.MAX_VALUE effectively removes the line limit.
            maxLines = if (value) Int.MAX_VALUE else collapsedMaxLines
        }

    init {
        maxLines = collapsedMaxLines
        setOnClickListener { isExpanded = !isExpanded }
    }
}
