/*
 * Shows a help-center list of article sections loaded through a view model shared with the
 * activity, opens single articles once the model has cached them, and can launch contact support.
 * Loading and failure share one network-error overlay: an error from the model adds it, and a
 * successful section or article load dismisses it. The overlay's retry button reopens the pending
 * article, or reloads the whole list if none is pending. The articleToOpen field ties these paths
 * together by marking an article whose open is still under way.
 */
package tv.vhx.support

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NetworkErrorView
import tv.vhx.util.download.observeOnce
import tv.vhx.extension.onClick
import zendesk.support.guide.ViewArticleActivity

class HelpCenterFragment : Fragment() {

    private val model: HelpCenterViewModel by activityViewModels()
    private var errorView: NetworkErrorView? = null
    /**
     * Set by openArticle and cleared when the article arrives or the overlay is hidden. While it
     * is non-null, retry reopens this article and toolbar navigation dismisses the overlay.
     */
    private var articleToOpen: Long? = null

    /**
     * True exactly while errorView holds an overlay. Only hideNoNetworkOverlay resets it to null.
     */
    private val isShowingNetworkOverlay: Boolean
        get() {
            return errorView != null
        }

    companion object {
        private const val OPEN_CONTACT_SUPPORT = "OPEN_CONTACT_SUPPORT"

        /**
         * The flag is stored in the arguments so it survives the fragment being recreated, and
         * onViewCreated reads it back.
         */
        fun newInstance(openContactSupport: Boolean = false): HelpCenterFragment {
            val fragment = HelpCenterFragment()

            val args = Bundle()
            args.putBoolean(OPEN_CONTACT_SUPPORT, openContactSupport)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_help_center, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar)?.run {
            setNavigationOnClickListener {
                // With an article pending, the first press only dismisses the overlay and clears
                // the pending id, so a second press goes back.
                if (articleToOpen != null) {
                    hideNoNetworkOverlay()
                } else {
                    activity?.onBackPressed()
                }
            }
        }

        view.findViewById<ImageView>(R.id.contact_support_button)?.run {
            onClick {
                openContactSupport()
            }
        }

        // Each error emission reuses the existing overlay if there is one, and hides the loading
        // spinner.
        model.loadErrorLiveData.observe(viewLifecycleOwner) {
            showNoNetworkOverlay()
            requireView().findViewById<FrameLayout>(R.id.loadingView)?.isVisible = false
        }

        // Paired with the decrement in the sections callback, so UI tests wait until the list is
        // built.
        EspressoIdlingResource.increment()
        model.helpCenterSectionsLiveData.observeOnce(viewLifecycleOwner) { sections ->
            requireView().findViewById<RecyclerView>(R.id.help_center_article_list)?.run {
                layoutManager = SafeLinearLayoutManager(this@HelpCenterFragment.context)
                adapter = HelpCenterAdapter(sections, this@HelpCenterFragment::openArticle)
            }
            requireView().findViewById<FrameLayout>(R.id.loadingView)?.isVisible = false
            hideNoNetworkOverlay()

            EspressoIdlingResource.decrement()
        }
        model.loadArticles()

        // Check if we should open the contact support screen
        arguments?.getBoolean(OPEN_CONTACT_SUPPORT)?.let { if (it) openContactSupport() }
    }

    override fun onResume() {
        super.onResume()
        // The screen event is sent only when a view exists and is visible.
        if (view?.isVisible == true) {
            AnalyticsClient.sendScreenEvent(Screen.KNOWLEDGE_BASE)
        }
    }

    /**
     * Open up the contact support screen
     */
    internal fun openContactSupport() {
        // Without a context nothing opens, but the flag below is still cleared so a recreated view
        // won't reopen support.
        context?.let { ZendeskHelper.openContactSupport(it) }

        // Clear the argument
        arguments?.putBoolean(OPEN_CONTACT_SUPPORT, false)
    }

    /**
     * Open up a particular help article
     */
    internal fun openArticle(articleId: Long) {
        // The id is stored before the early return, so a later retry can still target it.
        articleToOpen = articleId

        // If the list no longer exists, then we can't open the article
        requireView().findViewById<RecyclerView>(R.id.help_center_article_list) ?: return

        // The spinner is skipped when the overlay is already up, because the overlay shows its own
        // loading state.
        if (!isShowingNetworkOverlay) {
            requireView().findViewById<FrameLayout>(R.id.loadingView).post {
                requireView().findViewById<FrameLayout>(R.id.loadingView)?.isVisible = true
            }
        }
        // When the cache result arrives, the overlay and spinner go away, the pending id is
        // cleared, and the article screen opens without a contact button.
        model.cacheArticle(articleId).observeOnce(viewLifecycleOwner) {
            hideNoNetworkOverlay()
            requireView().findViewById<FrameLayout>(R.id.loadingView)?.isVisible = false
            articleToOpen = null
            ViewArticleActivity.builder(articleId)
                .withContactUsButtonVisible(false)
                .show(requireView().findViewById<RecyclerView>(R.id.help_center_article_list).context)
        }
    }

    /**
     * Synchronized with hideNoNetworkOverlay, since both read and replace errorView.
     */
    @Synchronized
    private fun showNoNetworkOverlay() {
        val container: CoordinatorLayout =
            requireView().findViewById<CoordinatorLayout>(R.id.container) ?: return
        val context =
            requireView().findViewById<RecyclerView>(R.id.help_center_article_list)?.context
                ?: return

        // Repeated errors reuse one overlay. The stopLoading call ends the retry spinner that
        // onNetworkRetry started.
        if (!isShowingNetworkOverlay) {
            errorView = NetworkErrorView(context).apply {
                showOnContainer(container)
                setOnRetryButtonListener {
                    onNetworkRetry()
                }
            }
        }
        errorView?.stopLoading()
    }

    @Synchronized
    private fun hideNoNetworkOverlay() {
        errorView?.dismiss()
        errorView = null
        articleToOpen = null
    }

    /**
     * The overlay's spinner runs until the retry either succeeds and the overlay is dismissed, or
     * fails and showNoNetworkOverlay stops it.
     */
    private fun onNetworkRetry() {
        errorView?.startLoading()
        if (articleToOpen != null) {
            articleToOpen?.let { openArticle(it) }
        } else {
            model.loadArticles()
        }
    }
}
