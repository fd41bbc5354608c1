/*
 * Downloads an image from a URL stream on the io scheduler and sets it on the main thread. The
 * view's tag holds the latest url, so a slower, older download that finishes later is discarded.
 */
package tv.vhx.util.imaging

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.net.URL

fun ImageView.loadImage(url: String?, @DrawableRes placeholder: Int, crossFade: Boolean = false) =
    loadImage(url, ContextCompat.getDrawable(context, placeholder), crossFade)

/** Shows the placeholder, then the image at url once downloaded, unless a later load took the view. */
fun ImageView.loadImage(url: String?, placeholder: Drawable? = null, crossFade: Boolean = false) {
    setImageDrawable(placeholder)
    tag = url
    // A null or blank url still takes over the tag, so it cancels any earlier download's result
    // and leaves the placeholder shown.
    if (url.isNullOrBlank()) return
    // The empty error handler means a failed download or decode leaves the placeholder in place.
    Single.fromCallable { URL(url).openStream().use(BitmapFactory::decodeStream) }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ bitmap ->
            if (tag != url) return@subscribe
            val image = BitmapDrawable(resources, bitmap)
            // With crossFade and a placeholder, the image fades in from the placeholder over 200
            // ms; otherwise the image replaces it directly.
            setImageDrawable(if (crossFade && placeholder != null) TransitionDrawable(arrayOf(placeholder, image)).apply { startTransition(200) } else image)
        }, {})
}
