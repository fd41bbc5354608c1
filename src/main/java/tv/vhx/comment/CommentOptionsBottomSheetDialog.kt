/*
 * Shows a bottom-sheet list of actions for one comment and reports which one the user picked.
 * show() creates a CommentsOptionsDialogFragment, gives it an OptionsAdapter and keeps a reference
 * to it so that dismiss() can close it later. The adapter chooses its rows from the comment's
 * state and from whether anyone is logged in. Tapping a row closes the dialog, then passes a
 * matching CommentOption for the same comment to itemSelectedListener.
 */
package tv.vhx.comment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.extension.inflate
import tv.vhx.extension.onClick
import tv.vhx.video.CommentsOptionsDialogFragment

class CommentOptionsBottomSheetDialog(
        val comment: Comment,
        val fragmentManager: FragmentManager?
) {
    private var dialog: CommentsOptionsDialogFragment? = null
    var itemSelectedListener: ((CommentOption) -> Unit)? = null

    fun show() {
        // If fragmentManager is null, nothing is shown and dialog stays null, so dismiss() does
        // nothing.
        fragmentManager?.let {
            val dialog = CommentsOptionsDialogFragment()

            dialog.adapter = OptionsAdapter()
            dialog.show(it, dialog.tag)

            // Only the most recently shown fragment is kept, and that is the one dismiss() closes.
            this.dialog = dialog
        }
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    sealed class CommentOption(val comment: Comment) {
        class Edit(comment: Comment): CommentOption(comment)
        class Copy(comment: Comment): CommentOption(comment)
        class Delete(comment: Comment): CommentOption(comment)
        class Report(comment: Comment): CommentOption(comment)
        class BlockUser(comment: Comment): CommentOption(comment)
        class UnblockUser(comment: Comment): CommentOption(comment)
    }

    inner class OptionsAdapter : RecyclerView.Adapter<OptionsViewHolder>() {
        private val itemsOptions: List<ItemOption>

        init {
            // The first matching case wins. A deleted comment gets no rows, even if the current
            // user owns it. A logged-out viewer sees only Copy, even on a blocked user's comment.
            itemsOptions = when {
                comment.wasDeleted -> emptyList()
                !VHXApplication.preferences.isLoggedIn -> listOf(ItemOption.COPY)
                comment.currentUserIsOwner -> listOf(ItemOption.COPY, ItemOption.DELETE)
                comment.isUserBlocked -> listOf(ItemOption.COPY, ItemOption.REPORT, ItemOption.UNBLOCK)
                else -> listOf(ItemOption.COPY, ItemOption.REPORT, ItemOption.BLOCK)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionsViewHolder {
            return OptionsViewHolder(parent.inflate(R.layout.dialog_item_options_button))
        }

        override fun onBindViewHolder(holder: OptionsViewHolder, position: Int) {
            holder.bind(itemsOptions[position])
        }

        override fun getItemCount(): Int = itemsOptions.size
    }

    inner class OptionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val labelTextView: TextView = itemView.findViewById(R.id.dialog_item_options_button_label)
        private val separatorView: View = itemView.findViewById(R.id.dialog_item_options_button_top_separator)

        fun bind(itemOption: ItemOption) {
            labelTextView.text = itemOption.getLabel(comment)
            // The separator is hidden on the first row, so lines appear only between rows.
            separatorView.visibility = if (layoutPosition > 0) View.VISIBLE else View.GONE
            itemView.onClick {
                // The dialog is closed before the listener runs, so the listener never acts while
                // the sheet is still open.
                dismiss()
                itemSelectedListener?.invoke(when (itemOption) {
                    ItemOption.COPY -> CommentOption.Copy(comment)
                    ItemOption.DELETE -> CommentOption.Delete(comment)
                    ItemOption.REPORT -> CommentOption.Report(comment)
                    ItemOption.BLOCK -> CommentOption.BlockUser(comment)
                    ItemOption.UNBLOCK -> CommentOption.UnblockUser(comment)
                })
            }
        }
    }

    enum class ItemOption(val stringRes: Int) {
        COPY(R.string.item_details_comments_copy_button),
        DELETE(R.string.item_details_comments_delete_button),
        REPORT(R.string.item_details_comments_report_button),
        BLOCK(R.string.item_details_comments_block_user_button),
        UNBLOCK(R.string.item_details_comments_unblock_user_button);

        fun getLabel(comment: Comment): String {
            return when (this) {
                // The BLOCK and UNBLOCK labels use the comment's user name as a format argument.
                // The other labels are plain strings.
                BLOCK, UNBLOCK -> VHXApplication.context.getString(stringRes, comment.userName)
                else -> VHXApplication.getString(stringRes)
            }
        }
    }
}
