/*
 * Shows metadata in a TV dialog: a cast and crew list, a button for a parent collection, and chips
 * for genres and tags. Each selection is passed to onItemSelected. setMetadata must run before the
 * view is created, because onViewCreated reads the stored lists only once; show then displays the
 * dialog. Every click first stores the clicked view in lastFocusedView, so restoreFocus can later
 * move focus back to it. Cast and crew go into a RecyclerView, with a gap wherever the row type
 * changes; genres and tags become Button chips whose view tag holds the item.
 */
package tv.vhx.tv.details

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.Genre
import com.valrebex.player.ott.models.video.metadata.MetadataItem
import com.valrebex.player.ott.models.video.metadata.ParentMetadata
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.Tag
import java.util.Locale
import tv.vhx.R
import tv.vhx.tv.view.FlowLayout
import tv.vhx.util.Branded
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.metadata.MetadataAdapter

class TvMetadataDialog : DialogFragment() {

    private var recyclerView: RecyclerView? = null

    /**
     * These lists belong to the dialog; setMetadata copies items into them, so later changes to
     * the caller's collections are not shown.
     */
    private var cast: ArrayList<CastMember> = arrayListOf()
    private var crew: ArrayList<CrewMember> = arrayListOf()
    private var genres: ArrayList<Genre> = arrayListOf()
    private var tags: ArrayList<Tag> = arrayListOf()
    private var parentMetadata: ParentMetadata? = null

    /**
     * Defaults to a no-op, so clicks before a caller assigns it do nothing.
     */
    var onItemSelected: (item: MetadataItem) -> Unit = {}

    /**
     * Set before each onItemSelected call, so restoreFocus can return focus to the item that
     * triggered the callback.
     */
    private var lastFocusedView: View? = null

    override fun onStart() {
        super.onStart()
        dialog?.window?.setWindowAnimations(R.style.TvDialogFadeAnimation)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME removes the default dialog frame, leaving the look to the theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.TvItemDetailDialog)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tv_metadata_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list is made visible only when there is at least one cast or crew member; otherwise
        // its visibility stays as the layout sets it.
        if (cast.size + crew.size > 0) {
            view.findViewById<RecyclerView>(R.id.metadataList)?.apply {
                this@TvMetadataDialog.recyclerView = this
                visibility = View.VISIBLE
                val metadataAdapter = MetadataAdapter(cast, crew) { metadata, position ->
                    lastFocusedView = layoutManager?.findViewByPosition(position)
                    onItemSelected.invoke(metadata)
                }
                adapter = metadataAdapter
                // The gap predicate compares each row's view type with the row before it. With
                // cast at positions 0 to 2 and crew from 3, only row 3 gets a top gap. Position 0
                // is excluded, so the list never starts with a gap.
                layoutManager = SafeLinearLayoutManager(context)
                // Adds a gap where the item type changes, separating the sections
                addItemDecoration(MetadataGapItemDecoration(R.dimen.margin_24dp) { position ->
                    position > 0 && metadataAdapter.getItemViewType(position) != metadataAdapter.getItemViewType(position - 1)
                })
            }
        }

        // The collection section appears only when parentMetadata is non-null.
        parentMetadata?.let { metadata ->
            view.findViewById<TextView>(R.id.metadataCollectionTitle)?.apply {
                visibility = View.VISIBLE
            }

            view.findViewById<Button>(R.id.metadataCollectionButton)?.apply {
                visibility = View.VISIBLE
                text = metadata.name
                setOnClickListener {
                    lastFocusedView = it
                    onItemSelected.invoke(metadata)
                }
            }
        }

        // Each section reveals its own title, and populateChipGroup reveals the chip layout
        // itself.
        if (genres.size > 0) {
            view.findViewById<TextView>(R.id.metadataGenresTitle)?.apply {
                visibility = View.VISIBLE
            }
            view.findViewById<FlowLayout>(R.id.metadataGenresChipGroup)?.also {
                it.populateChipGroup(genres) { genre -> genre.name }
            }
        }

        if (tags.size > 0) {
            view.findViewById<TextView>(R.id.metadataTagsTitle)?.apply {
                visibility = View.VISIBLE
            }
            view.findViewById<FlowLayout>(R.id.metadataTagsChipGroup)?.also {
                it.populateChipGroup(tags) { tag -> tag.name }
            }
        }
    }

    fun restoreFocus() {
        lastFocusedView?.requestFocus()
    }

    /**
     * Each list is cleared and then refilled, so a null argument leaves that section empty. A
     * second call replaces the earlier data.
     */
    fun setMetadata(parentMetadata: ParentMetadata?,
                    cast: Collection<CastMember>?,
                    crew: Collection<CrewMember>?,
                    genres: Collection<Genre>?,
                    tags: Collection<Tag>?) {
        this.parentMetadata = parentMetadata

        this.cast.clear()
        cast?.let { this.cast.addAll(it) }

        this.crew.clear()
        crew?.let { this.crew.addAll(it) }

        this.genres.clear()
        genres?.let { this.genres.addAll(it) }

        this.tags.clear()
        tags?.let { this.tags.addAll(it) }
    }

    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, TvMetadataDialog::class.java.name)
    }

    /**
     * Appends one chip per item without removing existing children.
     */
    private fun <M : SearchableMetadata> FlowLayout.populateChipGroup(items: List<M>,
                                                                     getName: (M) -> String?) {
        visibility = View.VISIBLE
        val inflater = LayoutInflater.from(context)
        val color = ContextCompat.getColor(context, R.color.white)
        // Unfocused chip text is white; focused text uses ThemeManager's text color for the
        // branded focus color.
        val textColor = ThemeManager.getTextColor(ContextCompat.getColor(context, Branded.focusColor))
        items.forEach { metadata ->
            val button = inflater.inflate(R.layout.tv_metadata_chip, this, false) as? Button
            button?.apply {
                // Here tag is the button's view tag; the click listener reads the item back from
                // it.
                tag = metadata
                // Uppercases the first character using the default locale; a null name leaves the
                // text null.
                text = getName(metadata)?.capitalize(Locale.getDefault())

                setOnFocusChangeListener { _, hasFocus -> setTextColor(if (hasFocus) textColor else color) }
                setOnClickListener {
                    lastFocusedView = it
                    (tag as? SearchableMetadata)?.also { searchableMetadata ->
                        onItemSelected.invoke(searchableMetadata)
                    }
                }

                // Inside apply, this is the button; since Button has no addView, the call goes to
                // the FlowLayout receiver.
                addView(this)
            }
        }
    }

    /**
     * Adds top space to the rows the predicate accepts; the default predicate spaces every row.
     */
    class MetadataGapItemDecoration(
            val spacingRes: Int,
            val predicate: (Int) -> Boolean = { true }) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // This can be NO_POSITION (-1) for a view being removed; the predicate used above
            // rejects it because it requires position > 0.
            val position = parent.getChildAdapterPosition(view)
            if (predicate(position)) {
                // The dimension is resolved per item, so the gap follows the device density.
                outRect.top = view.resources.getDimensionPixelSize(spacingRes)
            } else {
                // The base implementation leaves the offsets at zero.
                super.getItemOffsets(outRect, view, parent, state)
            }
        }
    }
}
