package tv.vhx.ui.subscription.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.extension.addOnTextChangedListener

/**
 * A text field with its error line below. The layout's text attributes (hint, inputType) go to
 * the field; [textValidator] decides when the error shows.
 */
class LineEditText(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * The layout's attrs carry the hint and inputType. The id is cleared so the field does not
     * share this view's id.
     */
    val editText: EditText? = EditText(context, attrs).apply { id = View.NO_ID }
    private val errorView = TextView(context).apply {
        // The text is always the invalid email message, whatever the validator checks.
        setText(R.string.subscription_invalid_email_error)
        setTextColor(ContextCompat.getColor(context, R.color.error_color))
        visibility = View.GONE
    }

    val text: CharSequence? get() = editText?.text

    var textValidator: ((text: String?) -> Boolean)? = null
    var onTextChangedAction: ((text: String?) -> Unit)? = null
    var onEditingDoneAction: ((target: LineEditText, actionId: Int) -> Boolean)? = null
    var validateWhileEditing = true

    init {
        orientation = VERTICAL
        addView(editText)
        addView(errorView)
        editText?.addOnTextChangedListener { text, _, _, _ ->
            onTextChangedAction?.invoke(text?.toString())
            // With validateWhileEditing off, typing hides the error until validate runs again.
            if (validateWhileEditing) validate() else errorView.visibility = View.GONE
        }
        editText?.setOnEditorActionListener { _, actionId, _ ->
            validate()
            // Without a handler, false leaves the action to the default handling.
            onEditingDoneAction?.invoke(this, actionId) ?: false
        }
    }

    /** Shows the error line when the validator rejects the text; true when it accepts it. */
    fun validate(): Boolean {
        // Without a validator, the text counts as valid.
        val valid = textValidator?.invoke(editText?.text?.toString()) ?: true
        errorView.visibility = if (valid) View.GONE else View.VISIBLE
        return valid
    }
}
