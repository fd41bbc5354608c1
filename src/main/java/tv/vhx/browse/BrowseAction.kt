package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import tv.vhx.ui.item.ItemContext

/**
 * The actions a browse cell sends up; the only one is selecting an item.
 */
sealed class BrowseAction {
    /** enterFullScreen: the watch button was pressed, so the item should start playing. */
    class ItemSelected(val itemContext: ItemContext<Item>, val enterFullScreen: Boolean) : BrowseAction()
}
