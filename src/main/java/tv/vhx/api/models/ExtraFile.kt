package tv.vhx.api.models

import com.valrebex.player.ott.models.Item

/** A downloadable extra of a video (PDF, artwork ...); its URL is fetched on demand. */
data class ExtraFile(
    override val id: Long = 0,
    override val title: String? = null,
) : JSONModel(), Item
