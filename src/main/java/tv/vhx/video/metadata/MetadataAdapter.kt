/*
 * Shows cast members and then crew members as one list of chip buttons. Positions below cast.size
 * map to cast, and the rest map to crew shifted by cast.size. A crew chip reads "name · role" when
 * a role is set. A click reports the bound person and the holder's position at that moment.
 */
package tv.vhx.video.metadata

import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.MetadataItem
import tv.vhx.R
import tv.vhx.extension.inflate

/** The cast, then the crew (with their roles), one button each; a click reports the person and its position. */
class MetadataAdapter(
    private val cast: List<CastMember>,
    private val crew: List<CrewMember>,
    private val onClick: (MetadataItem, Int) -> Unit,
) : RecyclerView.Adapter<MetadataAdapter.ViewHolder>() {

    class ViewHolder(val button: Button) : RecyclerView.ViewHolder(button)

    override fun getItemCount() = cast.size + crew.size

    override fun getItemViewType(position: Int) = if (position < cast.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.tv_metadata_chip) as Button)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With 3 cast and 2 crew, position 4 binds crew[4 - 3], the second crew member.
        val item = if (position < cast.size) cast[position] else crew[position - cast.size]
        holder.button.text = (item as? CrewMember)?.role?.let { "${item.name} · $it" } ?: item.name
        // The position is read when the click happens, so it follows any later move instead of
        // keeping the one bound here.
        holder.button.setOnClickListener { onClick(item, holder.bindingAdapterPosition) }
    }
}
