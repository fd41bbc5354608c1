/*
 * Resolves theme attributes, following references, into colours and drawables. getTextColor picks
 * black above luminance 0.5 and white otherwise. White (luminance 1) gets black text; mid grey
 * 0x808080 (about 0.22) gets white.
 */
package tv.vhx.util.ui.theme

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import tv.vhx.R

/** Colours and drawables of the current theme. */
object ThemeManager {

    fun getAttributeDrawable(context: Context, @AttrRes attr: Int): Drawable? =
        resolve(context, attr)?.let { ContextCompat.getDrawable(context, it.resourceId) }

    @ColorInt
    fun getAttributeColor(context: Context, @AttrRes attr: Int): Int {
        // An attribute the theme doesn't define yields black.
        val value = resolve(context, attr) ?: return Color.BLACK
        // A reference is loaded as a colour resource. Otherwise data already holds the colour
        // value itself.
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    /** Black or white, whichever reads better on [backgroundColor]. */
    @ColorInt
    fun getTextColor(@ColorInt backgroundColor: Int): Int =
        if (ColorUtils.calculateLuminance(backgroundColor) > 0.5) Color.BLACK else Color.WHITE

    fun getPlaceholderDrawable(context: Context): Drawable? = ContextCompat.getDrawable(context, R.drawable.black_placeholder)

    private fun resolve(context: Context, @AttrRes attr: Int): TypedValue? =
        TypedValue().takeIf { context.theme.resolveAttribute(attr, it, true) }
}
