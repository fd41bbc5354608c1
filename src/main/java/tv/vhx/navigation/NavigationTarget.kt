/*
 * A navigation result: an intent that arrives later through a Single, or a dialog fragment to
 * show.
 */
package tv.vhx.navigation

import android.content.Intent
import androidx.fragment.app.DialogFragment
import io.reactivex.Single

sealed class NavigationTarget {
    class AsyncIntent(val intent: Single<Intent>) : NavigationTarget()

    class Dialog(val dialog: DialogFragment) : NavigationTarget()
}
