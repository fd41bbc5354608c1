package tv.vhx.ui.subscription

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import tv.vhx.R

/**
 * A focusable TV row: a title, then an input (id `input`, shown when the layout gives a hint) or a
 * check box (shown once setChecked is called; a click toggles it). The layout's android:text is
 * the title; hint and inputType go to the input.
 */
class TvIasActionView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * The title comes first in the row; the layout's android:text fills it in init.
     */
    private val titleView = TextView(context)
    private val input = AppCompatEditText(context).apply { id = R.id.input }
    /**
     * The row takes focus and clicks, not the box; a row click toggles it only after setChecked.
     */
    private val checkBox = CheckBox(context).apply {
        isClickable = false
        isFocusable = false
        visibility = View.GONE
    }

    var title: CharSequence?
        get() = titleView.text
        set(value) {
            titleView.text = value
        }

    val isChecked get() = checkBox.isChecked

    init {
        isFocusable = true
        // The input gets focus first when it is shown and enabled; otherwise the row itself takes
        // focus.
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text, android.R.attr.hint, android.R.attr.inputType)).apply {
            titleView.text = getText(0)
            input.hint = getText(1)
            input.inputType = getInt(2, input.inputType)
            recycle()
        }
        // The input shows only when the layout gave a hint.
        input.visibility = if (input.hint == null) View.GONE else View.VISIBLE
        addView(titleView)
        // Width 0 with weight 1 gives the input all width left over by the title and check box.
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(checkBox)
    }

    fun setChecked(checked: Boolean) {
        checkBox.isChecked = checked
        checkBox.visibility = View.VISIBLE
        // Every call sets the row's click listener again; the box keeps its toggled value until
        // the next call.
        setOnClickListener { checkBox.toggle() }
    }

    fun setEditable(editable: Boolean) {
        input.isEnabled = editable
    }
}
