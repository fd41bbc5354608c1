package tv.vhx.dialog

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

/** The contact form's issue list; [onDismiss] follows every close, picked or not. */
fun Fragment.showIssuesPicker(items: Array<String>, onSelected: (which: Int) -> Unit, onDismiss: () -> Unit) {
    // which is the index into items. Picking an item also closes the list, so onDismiss runs after
    // onSelected as well.
    AlertDialog.Builder(requireContext())
        .setTitle(R.string.settings_contact_support_issue_field_initial_placeholder)
        .setItems(items) { _, which -> onSelected(which) }
        .setOnDismissListener { onDismiss() }
        .show()
}
