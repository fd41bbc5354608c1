/*
 * Measures as usual, then replaces one side with a value derived from the other. With the WIDTH
 * base, height = width / ratio, so 320 px wide at the default 16:9 gives 180 tall. With the HEIGHT
 * base, width = height × ratio.
 */
package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.roundToInt

/** An image whose height follows its width (or its width its height) by a width / height ratio. */
class AspectRatioImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    enum class AspectRatioConstraintBase { HEIGHT, WIDTH }

    private var aspectRatio = 16f / 9f
    private var constraintBase = AspectRatioConstraintBase.WIDTH

    /**
     * Takes effect on the next measure pass; the setter doesn't request a layout.
     */
    fun setAspectRatio(ratio: Float) { aspectRatio = ratio }

    fun setAspectRatioConstraintBase(base: AspectRatioConstraintBase) { constraintBase = base }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The derived side ignores its measure spec, so it can exceed what the parent offered.
        if (constraintBase == AspectRatioConstraintBase.WIDTH) setMeasuredDimension(measuredWidth, (measuredWidth / aspectRatio).roundToInt())
        else setMeasuredDimension((measuredHeight * aspectRatio).roundToInt(), measuredHeight)
    }
}
