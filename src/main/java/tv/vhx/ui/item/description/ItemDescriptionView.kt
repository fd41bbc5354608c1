/*
 * Builds one text block from the description and from cast, crew and tag lines, with a blank line
 * between parts, and shows it in an expandable text view. Whether the view is expanded, and what a
 * tap does, both come from the State it is given.
 */
package tv.vhx.ui.item.description

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.StringRes
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.Tag
import tv.vhx.R
import tv.vhx.util.ui.ExpandableTextView

class ItemDescriptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ExpandableTextView(context, attrs, defStyleAttr) {

    /**
     * The view never changes its own expanded flag: the callbacks must lead the caller to bind a
     * new State.
     */
    data class State(
        val descriptionText: CharSequence? = null,
        val descriptionExpanded: Boolean = false,
        val tags: List<Tag> = emptyList(),
        val cast: List<CastMember> = emptyList(),
        val crew: List<CrewMember> = emptyList(),
        val onExpandDescription: () -> Unit,
        val onCollapseDescription: () -> Unit,
    )

    /** Shows the state's text with its cast, crew and tags; a tap asks the state to expand or collapse. */
    fun bind(state: State) {
        /**
         * Returns null when every name is null or the list is empty, so listOfNotNull drops that
         * line; ["A", null, "B"] becomes "A, B" inside the format.
         */
        fun line(@StringRes format: Int, names: List<String?>) =
            names.filterNotNull().takeIf { it.isNotEmpty() }?.let { context.getString(format, it.joinToString()) }
        text = listOfNotNull(
            state.descriptionText,
            line(R.string.item_details_cast_text, state.cast.map { it.name }),
            line(R.string.item_details_crew_text, state.crew.map { crew -> crew.role?.let { "${crew.name} ($it)" } ?: crew.name }),
            line(R.string.item_details_tags_text, state.tags.map { it.name }),
        ).joinToString("\n\n")
        isExpanded = state.descriptionExpanded
        /**
         * The listener uses the state from this bind, so until the next bind each tap calls the
         * same callback.
         */
        setOnClickListener { if (state.descriptionExpanded) state.onCollapseDescription() else state.onExpandDescription() }
    }
}
