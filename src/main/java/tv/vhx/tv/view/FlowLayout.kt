package tv.vhx.tv.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.core.view.children

/** Lays its children out left to right, wrapping to a new line when one does not fit. */
class FlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /**
     * 8 dp, used between children and between lines.
     */
    private val spacing = (8 * resources.displayMetrics.density).toInt()

    /** Places the visible children in lines at most width wide (laying them out if layout) and returns the size they take. */
    private fun place(width: Int, layout: Boolean): Point {
        var x = 0
        var y = 0
        var lineHeight = 0
        var widest = 0
        for (child in children) {
            if (child.visibility == GONE) continue
            // x > 0 means the first child of a line is always placed. A child wider than the line
            // takes a line of its own rather than leaving an empty one.
            if (x > 0 && x + child.measuredWidth > width) {
                x = 0
                y += lineHeight + spacing
                lineHeight = 0
            }
            if (layout) child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + spacing
            // Trailing spacing is excluded. For example, two 100 px children give 100 + 8 + 100 =
            // 208.
            widest = maxOf(widest, x - spacing)
            lineHeight = maxOf(lineHeight, child.measuredHeight)
        }
        return Point(widest, y + lineHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        val unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        // With no width limit, all children go on one line.
        val size = place(if (unbounded) Int.MAX_VALUE else MeasureSpec.getSize(widthMeasureSpec), false)
        setMeasuredDimension(resolveSize(size.x, widthMeasureSpec), resolveSize(size.y, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Lines break against the final width, in the view's own coordinates.
        place(r - l, true)
    }
}
