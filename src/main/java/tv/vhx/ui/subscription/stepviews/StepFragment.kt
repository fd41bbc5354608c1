package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen

/** One step of the subscription flow: title, description, the step's content and a loading view. */
abstract class StepFragment : Fragment() {

    /** The activity showing the steps; it decides what a step's event leads to. */
    interface Host {
        fun onStepEvent(event: String)
    }

    open val screen: Screen? = null

    /** Milliseconds before showLoading() shows the loading view, so quick answers don't flash it. */
    var loadingDelay: Long = 300

    var contentContainerView: ViewGroup? = null
        private set

    /** The step's own views (fields and buttons), filled by createContentView. */
    var contentView: ViewGroup? = null
        private set

    /**
     * Kept in one field so hideLoading removes the same Runnable that showLoading posted.
     */
    private val showLoadingView = Runnable { findViewById<View>(R.id.step_loading)?.visibility = View.VISIBLE }
    private var loading = false

    /**
     * Without this name, the property setter and setDescription(CharSequence?) would have the same
     * JVM signature.
     */
    @set:JvmName("setDescriptionText")
    var description: CharSequence?
        get() = findViewById<TextView>(R.id.step_description)?.text
        set(value) {
            findViewById<TextView>(R.id.step_description)?.text = value
        }

    abstract fun createContentView(container: ViewGroup)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Not attached here; the fragment manager adds the returned root.
        val root = inflater.inflate(R.layout.fragment_step, container, false) as ViewGroup
        contentContainerView = root
        // createContentView runs before onCreateView returns, so the step's views exist when
        // onViewCreated runs.
        contentView = root.findViewById<ViewGroup>(R.id.step_content).also { createContentView(it) }
        return root
    }

    override fun onResume() {
        super.onResume()
        // Sent on every resume, so returning to the step counts as a new screen view.
        screen?.let { AnalyticsClient.sendScreenEvent(it) }
    }

    /**
     * Null before onCreateView. The search covers the whole step layout, not only contentView.
     */
    fun <T : View> findViewById(@IdRes id: Int): T? = contentContainerView?.findViewById(id)

    fun setTitle(@StringRes titleRes: Int) = setTitle(getString(titleRes))

    fun setTitle(title: CharSequence) {
        findViewById<TextView>(R.id.step_title)?.text = title
    }

    fun setDescription(@StringRes descriptionRes: Int) = setDescription(getString(descriptionRes))

    fun setDescription(description: CharSequence?) {
        this.description = description
    }

    fun showLoading() {
        loading = true
        // The loading view appears only if hideLoading does not come within loadingDelay. Before
        // onCreateView, nothing is posted.
        contentContainerView?.postDelayed(showLoadingView, loadingDelay)
    }

    /** Ends the loading; action buttons hidden while loading show again. */
    fun hideLoading() {
        contentContainerView?.removeCallbacks(showLoadingView)
        findViewById<View>(R.id.step_loading)?.visibility = View.GONE
        // Buttons show again only when a loading was under way; a hideLoading without showLoading
        // leaves them as they are.
        if (loading) showActionButtons()
        loading = false
    }

    fun showActionButtons() {
        contentView?.apply {
            // Cancelling drops a running fade-out, whose end action only runs when it ends
            // normally. The buttons then don't turn invisible after being shown.
            animate().cancel()
            visibility = View.VISIBLE
            animate().alpha(1f).start()
        }
    }

    fun hideActionButtons(onEnd: (() -> Unit)? = null) {
        // With no content view, onEnd runs at once.
        contentView?.animate()?.alpha(0f)?.withEndAction {
            contentView?.visibility = View.INVISIBLE
            onEnd?.invoke()
        }?.start() ?: onEnd?.invoke()
    }

    /** Hides the action buttons, lets [block] change them, then shows them again. */
    fun updateActionButtons(block: () -> Unit) = hideActionButtons {
        block()
        showActionButtons()
    }

    /**
     * Nothing happens when the activity is not a Host.
     */
    fun sendStepEvent(event: String) {
        (activity as? Host)?.onStepEvent(event)
    }

    /** True when the step handled the back press itself. */
    open fun onBackPressed() = false
}
