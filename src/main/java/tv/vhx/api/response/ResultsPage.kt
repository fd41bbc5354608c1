package tv.vhx.api.response

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.ItemListPage

/** One page of catalogue search results. */
class ResultsPage : ItemListPage<Item>()
