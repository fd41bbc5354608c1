package tv.vhx.api.response

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.ItemListPage

/** One page of a collection's items. */
class CollectionItemsPage : ItemListPage<Item>()
