/*
 * Exercises ItemDetailsActivity, built by Robolectric from an ItemContext intent. It covers the
 * collapsible description, a series' season switching and watch button, and FirstVideoInteractor's
 * first-episode choice. It also covers the comment options and deleting a comment, and opening an
 * extra once access allows it. Helpers flatten every TextView text in a view tree, and lay a
 * RecyclerView out so its rows exist before one is tapped by label. The video and series fields
 * are loaded from the API in initialisers that run after StandInServer.use().
 */
package tv.vhx.details

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.comment.CommentOptionsBottomSheetDialog
import tv.vhx.controllers.access.AccessController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.collection.FirstVideoInteractor
import tv.vhx.testing.StandInServer
import tv.vhx.testing.await
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.description.ItemDescriptionView
import tv.vhx.video.CommentsOptionsDialogFragment
import tv.vhx.video.player.PlayerActivity

@RunWith(RobolectricTestRunner::class)
class ItemDetailsActivityTest {
    private val server = StandInServer.use()
    private val app = RuntimeEnvironment.getApplication()
    private val api = BrandInteractor.siteApiClient
    private val video = api.video(1001).get()
    private val series = api.collection(20).get().blockingGet()

    private fun launch(item: Item) =
        Robolectric.buildActivity(ItemDetailsActivity::class.java, ItemDetailsActivity.intent(app, ItemContext(item))).setup().get()

    /**
     * Depth-first in child order. Views that are neither groups nor TextViews add nothing.
     */
    private fun View.texts(): List<String> = if (this is ViewGroup) children.flatMap { it.texts() }.toList() else listOfNotNull((this as? TextView)?.text?.toString())

    /** Lays the list out and taps its row labelled text. */
    private fun RecyclerView.tap(text: String) {
        // A RecyclerView creates no row views until it is measured and laid out. Here it gets a
        // fixed width of 1080 and a height of at most 1920.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        children.first { text in it.texts() }.performClick()
    }

    @Test
    fun descriptionCollapsesAndExpands() {
        val description = launch(video).findViewById<ItemDescriptionView>(R.id.details_description)
        assert(description.text.contains("Cast: Ada Brook, Tom Reyes"))
        // Collapsed, the description shows 3 lines. Each click toggles between 3 and
        // Int.MAX_VALUE, which means no limit.
        assertEquals(3, description.maxLines)
        description.performClick()
        assertEquals(Int.MAX_VALUE, description.maxLines)
        description.performClick()
        assertEquals(3, description.maxLines)
    }

    @Test
    fun choosingASeasonShowsItsEpisodes() {
        val activity = launch(series)
        val episodes = activity.findViewById<LinearLayout>(R.id.details_items)
        // Season 1's three episodes appear before any choice, so the first season is the default.
        await { episodes.texts() == listOf("Trailhead", "River Crossing", "Ridge Line") }
        // An episode opened from the list shows its metadata.
        episodes.getChildAt(0).performClick()
        // The click only records the intent it starts, so an activity is built from
        // nextStartedActivity to see what the episode screen shows.
        val episode = Robolectric.buildActivity(ItemDetailsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assert(episode.findViewById<ItemDescriptionView>(R.id.details_description).text.contains("Cast: Ada Brook, Tom Reyes"))
        activity.findViewById<View>(R.id.details_season_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.list).tap("Season 2")
        await { episodes.texts() == listOf("Thunderheads", "Resupply") }
        assertEquals("Season 2", activity.findViewById<TextView>(R.id.details_season_button).text)
        activity.findViewById<View>(R.id.details_watch_button).performClick()
        // The watch button then starts the player with 1004. That is also what
        // FirstVideoInteractor gives for season collection 22 below.
        assertEquals(1004L, await { shadowOf(activity).nextStartedActivity }.getLongExtra(PlayerActivity.EXTRA_VIDEO_ID, 0))
    }

    @Test
    fun firstVideoOfASeriesIsInTheChosenOrFirstSeason() = runBlocking {
        // Without a season id, the first video comes from the first season (1001). With 22, it
        // comes from that season (1004).
        assertEquals(1001L, FirstVideoInteractor(ItemContext(series)).get()?.id)
        assertEquals(1004L, FirstVideoInteractor(ItemContext(series), 22).get()?.id)
    }

    @Test
    fun commentOptionsFollowTheCommentsState() {
        // One holder is made per position and bound, and its last text, the option label, is kept.
        fun options(comment: Comment) = CommentOptionsBottomSheetDialog(comment, null).OptionsAdapter().run {
            (0 until itemCount).map { onCreateViewHolder(FrameLayout(app), 0).apply { onBindViewHolder(this, it) }.itemView.texts().last() }
        }
        val comment = Comment(userName = "Fan")
        // Signed out, only Copy is offered. After sign-up, a deleted comment has no options, the
        // owner gets Delete, and anyone else gets Report plus Block or Unblock with the
        // commenter's name.
        assertEquals(listOf("Copy"), options(comment))
        StandInServer.signUp()
        assertEquals(emptyList<String>(), options(comment.copy(wasDeleted = true)))
        assertEquals(listOf("Copy", "Delete"), options(comment.copy(currentUserIsOwner = true)))
        assertEquals(listOf("Copy", "Report", "Unblock Fan"), options(comment.copy(isUserBlocked = true)))
        assertEquals(listOf("Copy", "Report", "Block Fan"), options(comment))
    }

    @Test
    fun deletingOwnCommentRefreshesTheList() {
        server.addComment(1001, StandInServer.signUp(), "Mine")
        val activity = launch(video)
        val comments = activity.findViewById<LinearLayout>(R.id.details_comments)
        // The row for the comment added for this customer ends in ": Mine". After the delete, the
        // list shows a row ending in ": (deleted)" rather than dropping it.
        await { comments.children.firstOrNull { (it as TextView).text.endsWith(": Mine") } }.performClick()
        StandInServer.idleMainLooper()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<CommentsOptionsDialogFragment>().single()
        (sheet.requireView() as RecyclerView).tap("Delete")
        await { comments.texts().any { it.endsWith(": (deleted)") } }
    }

    @Test
    fun extraOpensOnlyWithAccessAndIsReported() {
        val customerId = StandInServer.signUp()
        AccessController.refresh().blockingAwait()
        val activity = launch(video)
        val extra = activity.findViewById<LinearLayout>(R.id.details_extras).getChildAt(0)
        extra.performClick()
        // Signed in without a subscription, tapping the extra shows the access-denied toast
        // instead of opening it.
        assertEquals(app.getString(R.string.details_extra_access_denied_text), ShadowToast.getTextOfLatestToast())

        server.grantSubscription(customerId)
        AccessController.refresh().blockingAwait()
        extra.performClick()
        val intent = await { shadowOf(activity).nextStartedActivity }
        // With access, the extra opens as ACTION_VIEW on its download URL, and an extra_viewed
        // event with video_id 5002 must reach the server's analytics.
        assertEquals(Intent.ACTION_VIEW to "${StandInServer.baseUrl}downloads/5002", intent.action to intent.dataString)
        await { server.analyticsEvents().any { it["name"].asString == "extra_viewed" && it["video_id"].asString == "5002" } }
    }
}
