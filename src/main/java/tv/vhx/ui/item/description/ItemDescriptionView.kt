package tv.vhx.ui.item.description

import android.content.Context
import android.util.AttributeSet
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.Tag
import tv.vhx.util.ui.ExpandableTextView

class ItemDescriptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ExpandableTextView(context, attrs, defStyleAttr) {

    /**
     * Holds everything needed to render the description block, including whether the text is
     * expanded and the callbacks run on expand or collapse; lists default to empty.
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
}
