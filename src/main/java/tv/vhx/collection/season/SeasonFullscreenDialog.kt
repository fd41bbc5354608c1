/*
 * Builds a fullscreen dialog that lists seasons through the given adapter, under a titled toolbar
 * whose navigation button dismisses it. The caller's dismiss listener is attached during
 * construction, before the dialog can be shown.
 */
package tv.vhx.collection.season

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.collection.CollectionSeasonAdapter
import tv.vhx.dialog.CustomDialog
import tv.vhx.util.Device
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.ui.theme.ThemeManager

class SeasonFullscreenDialog(
    context: Context,
    seasonAdapter: CollectionSeasonAdapter,
    onDismissListener: DialogInterface.OnDismissListener
) : CustomDialog.Builder(context, R.layout.dialog_season_chooser) {

    /**
     * Looked up from the com.valrebex.player R class, not tv.vhx.R like the other ids.
     */
    val toolbar = rootView.findViewById<Toolbar>(com.valrebex.player.R.id.toolbar)

    init {
        setOnDismissListener(onDismissListener)
        toolbar.setTitle(R.string.general_item_detail_seasons_section_title_text)

        // Phones show a back drawable and other device types a close drawable, both resolved from
        // the current theme's attributes.
        val navigationIconAttr = if (Device.type == Device.Type.PHONE) R.attr.actionBarBackDrawable else R.attr.actionBarCloseDrawable
        toolbar.navigationIcon = ThemeManager.getAttributeDrawable(context, navigationIconAttr)
        toolbar.setNavigationOnClickListener { dismiss() }

        isFullscreen = true
        val list = rootView.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = SafeLinearLayoutManager(rootView.context)
        list.adapter = seasonAdapter
    }
}
