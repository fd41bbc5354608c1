/*
 * Adds a one-shot observation to LiveData, bound to a lifecycle owner.
 */
package tv.vhx.util.download

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/** Delivers the first value only, then stops observing. */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: (T) -> Unit) {
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            // Removed before the callback runs, so a value set inside the callback isn't delivered
            // to it again.
            removeObserver(this)
            observer(value)
        }
    })
}
