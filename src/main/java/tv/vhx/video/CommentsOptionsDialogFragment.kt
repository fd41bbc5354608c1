/*
 * Shows a bottom sheet holding a vertical list, driven by the adapter the caller assigned before
 * the view was created.
 */
package tv.vhx.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import tv.vhx.util.SafeLinearLayoutManager

class CommentsOptionsDialogFragment : BottomSheetDialogFragment() {
    /**
     * Read only in onCreateView, so setting it later doesn't reach the list. A null adapter leaves
     * the list empty.
     */
    var adapter: RecyclerView.Adapter<*>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).also {
            it.layoutManager = SafeLinearLayoutManager(inflater.context)
            it.adapter = adapter
        }
}
